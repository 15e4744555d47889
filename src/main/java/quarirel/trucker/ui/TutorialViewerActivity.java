/*
 * Pages through the tutorial images passed in the launching Intent and keeps a title of the form
 * "<title> <page>/<total>" in step with the pager. onCreate finds the views, sets the listeners,
 * then reads the extras. paginaInicio is a 1-based page number while the ViewPager is 0-based, so
 * every sync between them adds or subtracts one.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.ViewPagerAdapter;

public class TutorialViewerActivity extends BaseActivity {
	
	private Button btnMenu;
	private TextView tvTutorial;
	private ViewPager viewPager;
	private LinearLayout llBusy;
	/**
	 * 1-based current page, kept between 1 and quantidadePaginas by goNext and goBack.
	 */
	private int paginaInicio;
	private int quantidadePaginas;
	private String titulo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_viewer);
		loadComponents();
		loadActions();		
		loadData();
	}
	
	private void loadComponents()
	{
		btnMenu = (Button) findViewById(R.id.btnMenu);
		tvTutorial = (TextView) findViewById(R.id.tvTutorial);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		llBusy = (LinearLayout) findViewById(R.id.llBusy);
		// Hidden at start; the same view is handed to the adapter in loadData.
		llBusy.setVisibility(View.GONE);
	}
	
	private void loadActions()
	{
		btnMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pagina) {
				// Pager position 0 becomes page 1, so swiping to the third image shows "<title>
				// 3/<total>".
				paginaInicio=pagina + 1;
				escreveTitulo();					
			}
		});
	}
	
	private void loadData()
	{
		// Without this extra nothing is loaded and the title text is left as the layout defines
		// it.
		if (getIntent().hasExtra("arrayImagens"))
		{
			String[] arrayImagens = getIntent().getStringArrayExtra("arrayImagens");
			titulo = getIntent().getStringExtra("titulo");
			if (arrayImagens.length > 0)
			{
				//Cria o adapter para passar para o ViewPager e setar
				ViewPagerAdapter adapter = new ViewPagerAdapter(this, arrayImagens, llBusy);
				viewPager.setAdapter(adapter);
				
				paginaInicio = 1;
				quantidadePaginas = arrayImagens.length;				
				escreveTitulo();
			}
			else
			{
				// An empty image list closes the viewer at once instead of showing an empty pager.
				finish();
			}
		}
	}

	public void goNext()
	{
		// Clamped at the last page: with 5 pages while on page 5 it stays 5 and the pager is set
		// to item 4 again.
		if (paginaInicio < quantidadePaginas)
			paginaInicio++;
		escreveTitulo();
		// paginaInicio conta a partir de 1, o ViewPager a partir de 0
		viewPager.setCurrentItem(paginaInicio - 1);
	}
	
	public void goBack()
	{
		// Clamped at page 1, so going back from the first page re-selects item 0.
		if (paginaInicio > 1)
			paginaInicio--;
		escreveTitulo();
		viewPager.setCurrentItem(paginaInicio - 1);
	}
	
	private void escreveTitulo()
	{
		tvTutorial.setText(titulo + " " + String.valueOf(paginaInicio) + "/" + String.valueOf(quantidadePaginas));
	}
}
