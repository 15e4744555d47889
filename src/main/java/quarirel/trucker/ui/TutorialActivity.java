/*
 * Shows a menu of tutorial topics and, when one is tapped, opens TutorialViewerActivity with that
 * topic's image file names and a display title. onCreate wires the views and click listeners first
 * and only then fills the topic-to-images map and builds the shared Intent. That order works
 * because each listener reads the map and the Intent when it is clicked, not when it is
 * registered. Every topic click writes the same two extras onto one reused Intent, replacing the
 * previous topic's values, then starts the viewer.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.R;

import java.util.HashMap;
import java.util.Map;

public class TutorialActivity extends BaseActivity {
	
	private LinearLayout btnMensagens;
	private LinearLayout btnCreditos;
	private LinearLayout btnMeusFretes;
	private LinearLayout btnMinhasPreferencias;
	private LinearLayout btnMotoristas;
	private LinearLayout btnPainelOfertas;
	private LinearLayout btnVeiculos;
	
	private Button btnMenu;
	private TextView botaoFechar;
	/**
	 * Built once in onCreate and shared by every topic listener; its "arrayImagens" and "titulo"
	 * extras are overwritten on each click rather than a new Intent being made.
	 */
	private Intent intentViewer;
	
	//chave = messages, cc, freights , profile, drivers, trucks, panel
	//valor = array string com os nomes das imagens
	private Map<String, String[]> arrayImagens = new HashMap<String, String[]>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		// Must run before loadActions, which dereferences the view fields this method fills.
		loadComponents();
		loadActions();
		
		//Array imagens
		arrayImagens = new HashMap<String, String[]>();		
		
		//messages
		arrayImagens.put("messages", new String[]{"tutorial_mensagens.png"});
		
		//cc
		arrayImagens.put("cc", new String[]{"tutorial_creditos.png"});
		
		//freights
		arrayImagens.put("freights", new String[]{"tutorial_meusfretes.png", "tutorial_meusfretes2.png"});
		
		//profile
		arrayImagens.put("profile", new String[]{"tutorial_preferencias.png"});
		
		//drivers
		arrayImagens.put("drivers", new String[]{"tutorial_motoristas.png"});
		
		//trucks
		arrayImagens.put("trucks", new String[]{"tutorial_veiculos.png"});
		
		//panel
		arrayImagens.put("panel", new String[]{"tutorial_paineldeofertas.png", "tutorial_paineldeofertas2.png",
			"tutorial_paineldeofertas3.png", "tutorial_paineldeofertas4.png", "tutorial_paineldeofertas5.png"});
		
		// Created after the listeners are set, which is fine because they only dereference it on a
		// click, after onCreate has returned.
		intentViewer = new Intent(context, TutorialViewerActivity.class);
	}

	private void loadComponents()
	{
		btnMensagens = (LinearLayout) findViewById(R.id.btnMensagens);
		btnCreditos = (LinearLayout) findViewById(R.id.btnCreditos);
		btnMeusFretes= (LinearLayout) findViewById(R.id.btnMeusFretes);
		// The preferences entry is looked up by id btnPreferencias, not by an id matching its
		// field name.
		btnMinhasPreferencias= (LinearLayout) findViewById(R.id.btnPreferencias);
		btnMenu = (Button) findViewById(R.id.btnMenu);
		btnMotoristas = (LinearLayout) findViewById(R.id.btnMotoristas);
		btnPainelOfertas = (LinearLayout) findViewById(R.id.btnPainelOfertas);
		btnVeiculos = (LinearLayout) findViewById(R.id.btnVeiculos);
		botaoFechar = (TextView) findViewById(R.id.botaoFechar);		
	}
	
	private void loadActions()
	{
		btnMensagens.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The "messages" entry holds a single image, so the viewer's title reads
				// "Mensagens 1/1".
				intentViewer.putExtra("arrayImagens", arrayImagens.get("messages"));
				intentViewer.putExtra("titulo", "Mensagens");
				startActivity(intentViewer);
			}
		});
		btnCreditos.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				intentViewer.putExtra("arrayImagens", arrayImagens.get("cc"));
				intentViewer.putExtra("titulo", "Créditos");
				startActivity(intentViewer);
			}
		});
		btnMeusFretes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Two images under "freights", so the viewer titles step from "Meus Fretes 1/2" to
				// "Meus Fretes 2/2".
				intentViewer.putExtra("arrayImagens", arrayImagens.get("freights"));
				intentViewer.putExtra("titulo", "Meus Fretes");
				startActivity(intentViewer);
			}
		});
		btnMinhasPreferencias.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				intentViewer.putExtra("arrayImagens", arrayImagens.get("profile"));
				intentViewer.putExtra("titulo", "Minhas Preferências");
				startActivity(intentViewer);
			}
		});
		btnMotoristas.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				intentViewer.putExtra("arrayImagens", arrayImagens.get("drivers"));
				intentViewer.putExtra("titulo", "Motoristas");
				startActivity(intentViewer);
			}
		});
		btnPainelOfertas.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The "panel" entry is the largest set, five images, giving a page counter from
				// 1/5 to 5/5.
				intentViewer.putExtra("arrayImagens", arrayImagens.get("panel"));
				intentViewer.putExtra("titulo", "Painel de Ofertas");
				startActivity(intentViewer);
			}
		});
		btnVeiculos.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				intentViewer.putExtra("arrayImagens", arrayImagens.get("trucks"));
				intentViewer.putExtra("titulo", "Veículos");
				startActivity(intentViewer);
			}
		});
		// The menu button and the close text both only finish this screen; neither passes a result
		// back.
		btnMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		botaoFechar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}

}
