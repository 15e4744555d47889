package quarirel.trucker.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.R;
import quarirel.trucker.ui.custom.PanAndZoomListener;

public class OrdemCarregamentoViewerActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_ordem_carregamento_viewer);
		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		ImageView imagem = (ImageView) findViewById(R.id.imagem);
		
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("OrdemCarregamento") != null){
			 // The image is decoded from the file path given in the "OrdemCarregamento" extra.
			 Bitmap bmp = BitmapFactory.decodeFile( getIntent().getExtras().getString("OrdemCarregamento"));
		     // The image is forced to 249x2048 pixels whatever its aspect ratio, with filtering
		     // off. A file that can't be decoded leaves the view empty.
		     Bitmap bmpScaled = bmp == null ? null : Bitmap.createScaledBitmap(bmp, 249, 2048, false);

		     imagem.setImageBitmap(bmpScaled);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Touches on the frame pan and zoom the image. Set here, after BaseActivity.onResume has
		// given every view its keyboard-hiding touch listener, so this one is not replaced.
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout);
		layout.setOnTouchListener(new PanAndZoomListener(layout, (ImageView) findViewById(R.id.imagem), PanAndZoomListener.ANCHOR_TOPLEFT));
	}
}
