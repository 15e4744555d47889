/*
 * Shows a carrier's name, CNPJ, address, phone and contact, read straight from the extras of the
 * starting Intent without any network request. loadComponents must run before loadData because
 * loadData writes into the views it finds, and the menu button only closes the screen.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.R;

public class DadosTransportadoraActivity extends BaseActivity {
	
	private Button btnMenu;
	private TextView nome;
	private TextView cnpj;
	private TextView endereco;
	private TextView telefone;
	private TextView contato;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dados_transportadora);
		
		loadComponents();
		loadData();
		loadActions();
	}
	
	private void loadComponents(){
		btnMenu = (Button) findViewById(R.id.btnMenu);
		nome = (TextView) findViewById(R.id.nome);
		cnpj = (TextView) findViewById(R.id.cnpj);
		endereco = (TextView) findViewById(R.id.endereco);
		telefone = (TextView) findViewById(R.id.telefone);
		contato = (TextView) findViewById(R.id.contato);
	}
	
	private void loadData(){
		// An extra that is missing gives null, so its field shows empty.
		nome.setText(getIntent().getStringExtra("nome"));
		cnpj.setText(getIntent().getStringExtra("cnpj"));
		endereco.setText(getIntent().getStringExtra("endereco"));
		telefone.setText(getIntent().getStringExtra("telefone"));
		contato.setText(getIntent().getStringExtra("contato"));
	}
	
	private void loadActions(){
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

}
