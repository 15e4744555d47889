package quarirel.commons.ui;

/**
 * Activity Base para todas as activities que extendem de FragmentActivity
 */
public class BaseFragmentActivity extends BaseActivity {

}
