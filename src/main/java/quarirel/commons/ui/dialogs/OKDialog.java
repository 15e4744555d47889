/*
 * Shows a centered modal with a title, an HTML-capable subtitle and a single button, and offers
 * many preset messages built on it. Each preset either calls alert or alertOK, or calls
 * carregarMensagemSimples and then setOkDismissAndShow. carregarMensagemSimples fills the three
 * views, and setOkDismissAndShow wires the button and shows the dialog. On click the dialog is
 * dismissed and then the callback stored by then() runs. That callback lives in a field that is
 * read only at click time, so then() can be chained after the dialog is already on screen. The
 * EditText helpers use this to put focus back on the field that failed.
 */
package quarirel.commons.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.R;

public class OKDialog extends Dialog {

	/**
	 * These views come from the inflated dialog_ok layout and are filled by
	 * carregarMensagemSimples; btnCancelar is the only button and serves as OK.
	 */
	private TextView tvTitulo;
	private TextView tvSubTitulo;
	private Button btnCancelar;
	/**
	 * One follow-up action that runs after the button closes the dialog; null means nothing runs.
	 * then() overwrites it, so the last value set before the click wins.
	 */
	private OKDialogCallback myCallbacks;
	
	// cria o dialogo com o tema CustomDialog
    public OKDialog(Context context) {
        super(context, R.style.CustomDialog);
        
        // The window attributes are read, changed and written back with setAttributes so the
        // centered gravity is applied to the window.
        WindowManager.LayoutParams wlmp = this.getWindow().getAttributes();        
        wlmp.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(wlmp);        
        this.setTitle(null);
        // The back key and outside touches cannot close the dialog and no cancel listener is kept,
        // so the user leaves it through the button.
        this.setCancelable(false);
        this.setOnCancelListener(null);

        // infla o layout para o dialogo
        View layout = getLayoutInflater().inflate(R.layout.dialog_ok, null);
        
        // busca os TextView e Button para exibir os dados
        this.tvTitulo = layout.findViewById(R.id.tvTitulo);
        this.tvSubTitulo = layout.findViewById(R.id.tvSubTitulo);
        this.btnCancelar = layout.findViewById(R.id.btnCancelar);
        
        // add o layout do dialogo
        this.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Any exception from showing is logged under the tag OKDialog instead of being thrown, so
     * preset chains still return this; a null exception message is logged as an empty string.
     */
    @Override
    public void show()
    {
    	try{
    		super.show();
    	} catch(Exception ex) {
    		Log.e("OKDialog", ex.getMessage() == null ? "" : ex.getMessage());
    	}
    }
    /**
     * Replaces the button's listener and returns this for chaining; a null argument is ignored, so
     * the previous listener stays in place.
     */
    public OKDialog setOnClickListener(View.OnClickListener click)
    {
    	if(click != null){
    		this.btnCancelar.setOnClickListener(click);    		
    	}
    	return this;
    }
    
    /**
     * Same result as alert(title, msg): fills the views with an "OK" caption and shows the dialog.
     */
    public OKDialog alertOK(String title, String subTitle){
    	return this.carregarMensagemSimples(title, subTitle, "OK").setOkDismissAndShow();
    }
    /**
     * Fills the views only and does not show anything. The subtitle is parsed as HTML so tags such
     * as b, br and font render, and a null subtitle becomes empty text. The third argument is the
     * button caption.
     */
    public OKDialog carregarMensagemSimples(String title, String subTitle, String cancel)
    {
    	this.tvTitulo.setText(title);
    	this.tvSubTitulo.setText(Html.fromHtml(subTitle == null ? "" : subTitle), TextView.BufferType.SPANNABLE);
    	this.btnCancelar.setText(cancel);    	
    	return this;
    }
    /**
     * Installs the closing listener, replacing any earlier one, and then displays the dialog.
     */
    public OKDialog setOkDismissAndShow(){
        final OKDialog dialog = this;
	    this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The isShowing check skips dismiss when the dialog is already closed; the
					// callback below runs in either case.
					if(dialog != null && dialog.isShowing()){
			    		dialog.dismiss();
				}
	        		// myCallbacks is read from this same instance when the button is tapped, so a
	        		// then() call made after show is still honoured. Exceptions thrown in this
	        		// handler, including any from the callback, are swallowed.
	        		if(myCallbacks != null)
	        			myCallbacks.done();
		} catch(Exception e) { }
	    	}
	    });   	
    	this.show();
    	return this;
    }
    public OKDialog alert(String title, String msg)
    {
    	return this.carregarMensagemSimples(title, msg, "OK").setOkDismissAndShow(); 
    }
    /**
     * Uses the fixed title "Atenção!"; each preset below that calls alert with one argument gets
     * this title.
     */
    public OKDialog alert(String msg)
    {
    	return this.carregarMensagemSimples("Atenção!", msg, "OK").setOkDismissAndShow(); 
    }    
	/**
	 * Uses the fixed title "OK!" in place of "Atenção!".
	 */
	public OKDialog alertOK(String msg) {
		return this.carregarMensagemSimples("OK!", msg, "OK").setOkDismissAndShow();
	}
    /**
     * Replaces any earlier callback, and null removes it. It works before or after the dialog is
     * shown, as long as it is set before the button is tapped.
     */
    public OKDialog then(OKDialogCallback callback){
    	this.myCallbacks = callback;
    	return this;
    }
    /**
     * Builds the prompt from the labels: label "nome" with label2 "cadastro" gives "Por favor,
     * digite o campo nome para cadastro!", and a null label2 drops the " para ..." part. After OK,
     * focus goes back to et.
     */
    public OKDialog requiredValue(final EditText et, String label, String label2){
    	return this.alert("Por favor, digite o campo " + label + (label2 != null ? " para " + label2 : "") + "!").then(new OKDialogCallback() {
			public void done() {
				et.requestFocus();
			}
		});
    }
    /**
     * Same label scheme and focus return as requiredValue, but with the "não está correto"
     * wording.
     */
    public OKDialog notValidValue(final EditText et, String label, String label2){
    	return this.alert("O campo " + label + (label2 != null ? " para " + label2 : "") + " não está correto!").then(new OKDialogCallback() {
			public void done() {
				et.requestFocus();
			}
		});
    }
	public OKDialog signUpFailName() {
		return this.alert("Por favor, digite o nome completo para registrar-se!");
	}
	
	public OKDialog signUpFailCPF() {
		return this.alert("Por favor, digite o número do documento para registrar-se!");
	}
	
	public OKDialog signUpFailPassword() {
		return this.alert("Por favor, digite a senha para registrar-se!");
	}
	
	public OKDialog carregarRecuperarSenhaSucesso() {
		return this.carregarMensagemSimples("Recuperar senha por e-mail!", "Por favor, vá até seu e-mail, entre no link e digite sua nova senha!", "OK").setOkDismissAndShow(); 
	}
	
	public OKDialog carregarRecuperarSenhaMotoristaSucesso() {
		return this.carregarMensagemSimples("E-mail enviado!", "Um e-mail foi enviado com instruções para o motorista atualizar sua senha!", "OK").setOkDismissAndShow();
	}
	
	/**
	 * The three values are joined into the HTML subtitle without escaping, so any markup inside
	 * them is rendered; each value is shown bold in the highlight color.
	 */
	public OKDialog carregarCustoViagem(String pedagio, String combustivel, String total) {
		String subtitulo = "Pedágio:&nbsp;<b><font color=#fecc00>" + pedagio + "</font></b><br>Combustível:&nbsp;<b><font color=#fecc00>" + combustivel + "</font></b><br></font></b><br><b><font color=#fecc00>TOTAL:&nbsp;" + total + "</font></b><br>";		
		return this.carregarMensagemSimples("Custo da viagem", subtitulo, "OK").setOkDismissAndShow();
    }	
	/**
	 * ",00" is appended after each value, so the inputs are whole amounts: ganhou "10" and total
	 * "50" show as R$ 10,00 and R$ 50,00.
	 */
	public OKDialog carregarCreditosValidados(String ganhou, String total){
	  String subtitulo = "Você ganhou <b><font color=#fecc00>R$ " + ganhou + ",00</font></b> em créditos." +
			"<br>Seu saldo total é de <b><font color=#fecc00>R$ " + total + ",00</font></b>.";            
      return this.carregarMensagemSimples("Créditos validos com sucesso!", subtitulo, "OK").setOkDismissAndShow();
    }
	public OKDialog carregarReportSucesso() {
		return this.carregarMensagemSimples("Sucesso!", "Sua mensagem foi reportada com sucesso", "OK").setOkDismissAndShow();
	}
	public OKDialog carregarSalvarDadosSucesso() {
		return this.carregarMensagemSimples("Sucesso!", "Seus dados foram alterados com sucesso", "OK").setOkDismissAndShow();
	}

	/**
	 * The callback is attached after the dialog is shown and still runs on OK, because the click
	 * handler reads it at click time.
	 */
	public OKDialog carregarSalvarDadosMotoristaSucesso(OKDialogCallback then) {
		return this.carregarMensagemSimples("Sucesso!", "Os dados do motorista foram alterados com sucesso", "OK").setOkDismissAndShow().then(then);
	}	
	
	public OKDialog carregarSalvarDadosVeiculoSucesso(OKDialogCallback then) {
		return this.carregarMensagemSimples("Sucesso!", "Os dados do veículo foram alterados com sucesso", "OK").setOkDismissAndShow().then(then);
	}
	public OKDialog carregarSalvarNotificacaoSucesso() {
		return this.carregarMensagemSimples("Configuração salva com sucesso!", "Sua configuração de notificação foi salva com sucesso", "OK").setOkDismissAndShow();    
	}	
	/**
	 * The user's email is read from the App singleton when this method runs, not when the button
	 * is tapped.
	 */
	public OKDialog carregarRecuperarEnviarOrdem() {
			return this.carregarMensagemSimples("Sucesso!", "Ordem de carregamento enviada para " + App.getInstance().user.email, "OK").setOkDismissAndShow();
	}
	public OKDialog carregarReenviarValidarEmail() {
		return this.carregarMensagemSimples("Enviado!", "Por favor, verifique a caixa de entrada do seu e-mail", "OK").setOkDismissAndShow();    	            
	}
	public OKDialog carregarEmailInvalido() {
		return this.alert("Email inválido!");    	    
	}
	public OKDialog carregarReportFailTipo() {
		return this.alert("Por favor, selecione um tipo de mensagem!");
	}
	public OKDialog carregarReportFailAssunto() {
		return this.alert("Por favor, digite o assunto!");
	}
	public OKDialog carregarReportFailMensagem() {
		return this.alert("Por favor, digite a mensagem!");
	}
	public OKDialog carregarAlterarSenhaSucesso() {
       return this.alertOK("Sucesso!", "Sua senha foi alterada com sucesso!").setOkDismissAndShow();
	}
    /**
     * The given callback runs after the user taps OK, once the dialog has been dismissed.
     */
    public OKDialog carregarAlterarSenhaNaoRepete(OKDialogCallback then) {
    	return this.carregarMensagemSimples("Repetição de senha não confere!", "Por favor, digite novamente a repetição da nova senha!", "OK").setOkDismissAndShow().then(then);
    }
	public OKDialog carregarFormFailNome() {
		return this.alert("Por favor, digite o nome e sobrenome!");
	}
	public OKDialog carregarFormFailEmail() {
		return this.alert("Por favor, digite um e-mail válido!");
	}	
	public OKDialog carregarFormFailCelular() {
		return this.alert("Por favor, digite o celular!");
	}	
	/**
	 * Like the other presets that take a callback, the caller's action runs after OK closes the
	 * dialog.
	 */
	public OKDialog carregarFormFailCPF(OKDialogCallback then) {
		return this.alert("Por favor, digite um CPF válido!").then(then);
	}
	public OKDialog carregarFormFailCNPJ() {
		return this.alert("Por favor, digite o CNPJ!");
	}
	public OKDialog carregarFormFailRazaoSocial() {
		return this.alert("Por favor, digite a Razão Social!");
	}
	public OKDialog carregarFormFailRG() {
		return this.alert("Por favor, digite o RG!");
	}
	public OKDialog carregarFormFailEmissorRG() {
		return this.alert("Por favor, digite o emissor do RG!");
	}
	public OKDialog carregarFormFailCNH() {
		return this.alert("Por favor, digite a CNH!");
	}
	public OKDialog carregarFormFailCEP() {
		return this.alert("Por favor, digite o CEP!");
	}
	public OKDialog carregarFormFailEndereço() {
		return this.alert("Por favor, digite o endereço!");
	}
	public OKDialog carregarFormFailNumero() {
		return this.alert("Por favor, digite o número do endereço!");
	}
	public OKDialog carregarFormFailCidade() {
		return this.alert("Por favor, escolha uma cidade!");
	}
	public OKDialog carregarFormFailRNTRC() {
		return this.alert("Por favor, escolha a RNTRC!");
	}
	/**
	 * The callback lets the caller react once the user acknowledges that no origin city was
	 * chosen.
	 */
	public OKDialog carregarPreferenciasSemOrigem(OKDialogCallback then) {
		return this.alert("Por favor, selecione uma cidade para a origem!").then(then);
	}
	public OKDialog carregarPreferenciasSemDestino(OKDialogCallback then) {
		return this.alert("Por favor, selecione uma cidade para o destino!").then(then);
	}
	public OKDialog carregarPreferenciasSemCidade() {
		return this.alert("Por favor, selecione uma cidade ou estado!");
	}
	public OKDialog carregarPreferenciasSemCheckOrigemDestino() {
		return this.alert("Por favor, selecione pelo menos uma opcão de origem e/ou destino!");
	}
	public OKDialog carregarFormFailEscolherVeiculo() {
		return this.alert("Por favor, escolha um tipo de veículo!");
	}
	public OKDialog carregarFormFailEscolherCarroceria() {
		return this.alert("Por favor, escolha um tipo de carroceria!");
	}
	public OKDialog carregarFormFailCapacidadeCarga() {
		return this.alert("Por favor, digite a capacidade de carga!");
	}
	public OKDialog carregarFormFailCapacidadeCargaBaixa() {
		return this.alert("Valor não permitido. Você informou uma capacidade máxima muito baixa!");
	}
	public OKDialog carregarFormFailCapacidadeCargaAlta() {
		return this.alert("Valor não permitido. Você informou uma capacidade máxima muito alta!");
	}
	public OKDialog carregarFormFailEscolherMotoristaFrete() {
		return this.alert("Por favor, escolha o motorista que fará o frete!");
	}

	public OKDialog carregarFormFailEscolherVeiculoFrete() {
		return this.alert("Por favor, escolha o veículo que fará o frete!");
	}
	
	public OKDialog carregarFaltaHorario(){
		return this.alert("Escola um horário!");
	}
	public OKDialog carregarFaltaCreditos(){
		return this.alert("Você não possui créditos suficientes para aceitar este frete!");
	}
	public OKDialog carregarFaltaVeiculoApto(){
		return this.alert("Você não possui um veículo apto para aceiter este frete!");
	}
	public OKDialog carregarFaltaMotoristaApto(){
		return this.alert("Você não possui um motorista apto para aceiter este frete!");
	}
	public OKDialog alertForbidden() {		
		return this.alert("Você não tem permissão para acessar esta área!");
	}
	public OKDialog carregarFaltaPermissaoAcao() {
		return this.alert("Você não tem permissão para realizar esta ação!");
	}
	public OKDialog alertZipcodeNotFound(){
		return this.alert("CEP não consta no nosso banco de dados. Por favor, preencha o endereço.");
	}
    /**
     * Shows the same text as alertForbidden.
     */
    public OKDialog alertFaltaPermissao() {
		return this.alert("Você não tem permissão para acessar esta área!");
	}
}
