/*
 * Displays a two-button message dialog with a centred, non-cancelable window built from
 * dialog_confirm. Each carregar preset fills the title, an HTML subtitle and both button labels
 * through carregarMensagemSimples and returns the dialog for chaining. Most presets leave wiring
 * and showing to the caller, who attaches a listener that tells the buttons apart by the tags
 * "negativo" and "positivo". carregarSemGPS and alertNoGPS instead register the dialog itself as
 * listener and show it right away; its onClick dismisses and then routes by tag.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.trucker.R;

public class CancelarConfirmarDialog extends Dialog implements View.OnClickListener {

    private final TextView tvTitulo;
    private final TextView tvSubTitulo;
    private final Button btnCancelar;
    private final Button btnConfirmar;

    public CancelarConfirmarDialog(Context context)
    {
        super(context, R.style.CustomDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        View layout = getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        tvTitulo = (TextView)layout.findViewById(R.id.tvTitulo);
        tvSubTitulo = (TextView)layout.findViewById(R.id.tvSubTitulo);
        // The cancel action uses the right-hand button id and the confirm action the left-hand
        // one.
        btnCancelar = (Button) layout.findViewById(R.id.btnRight);
        btnConfirmar = (Button) layout.findViewById(R.id.btnLeft);

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public CancelarConfirmarDialog carregarMensagemSimples(String title, String subTitle, String cancel, String confirm)
    {
        // Each view is checked for null so a layout lacking one of them still works; that text is
        // simply skipped.
        if (tvTitulo != null)
        {
            tvTitulo.setText(title);
        }

        if (tvSubTitulo != null)
        {
            // The subtitle is parsed as HTML, so markup such as bold tags renders as styled text.
            tvSubTitulo.setText(Html.fromHtml(subTitle), TextView.BufferType.SPANNABLE);
        }

        if (btnCancelar != null)
        {
            btnCancelar.setText(cancel);
        }

        if (btnConfirmar != null)
        {
            btnConfirmar.setText(confirm);
        }

        return this;
    }

    public CancelarConfirmarDialog carregarNaoPossuiCreditos()
    {
        return carregarMensagemSimples
        (
            "Você não possui créditos",
            "Compre créditos agora para poder realizar esta operação",
            "Cancelar",
            "Recarregar"
        );
    }

    public CancelarConfirmarDialog carregarNaoPossuiVeiculos()
    {
        return carregarMensagemSimples
        (
            "Você não possui veículos",
            "Você não possui veículos cadastrados para realizar o frete.",
            "Cancelar",
            "Cadastrar"
        );
    }

    public CancelarConfirmarDialog carregarRemoverLocalPreferido()
    {
        return carregarMensagemSimples
        (
            "Remover local preferido?",
            "Você deseja remover este local de suas preferências?",
            "Cancelar",
            "Remover"
        );
    }

    public CancelarConfirmarDialog carregarRemoverRotaPreferida()
    {
        return carregarMensagemSimples
        (
            "Remover rota preferida?",
            "Você deseja remover esta rota das suas preferências?",
            "Cancelar",
            "Remover"
        );
    }

    public CancelarConfirmarDialog carregarInativarMotorista()
    {
        return carregarMensagemSimples
        (
            "Inativar motorista?",
            "Você deseja inativar este motorista?",
            "Cancelar",
            "Inativar"
        );
    }

    public CancelarConfirmarDialog carregarAtivarMotorista()
    {
        return carregarMensagemSimples
        (
            "Ativar motorista?",
            "Você deseja ativar este motorista?",
            "Cancelar",
            "Ativar"
        );
    }

    public CancelarConfirmarDialog carregarInativarVeículo()
    {
        return carregarMensagemSimples
        (
            "Inativar veículo?",
            "Você deseja inativar este veículo?",
            "Cancelar",
            "Inativar"
        );
    }

    public CancelarConfirmarDialog carregarAtivarVeículo()
    {
        return carregarMensagemSimples
        (
            "Ativar veículo?",
            "Você deseja ativar este veículo?",
            "Cancelar",
            "Ativar"
        );
    }

    public CancelarConfirmarDialog carregarNovamente()
    {
        return carregarMensagemSimples
        (
            "Carregar Novamente?",
            "Você deseja carregar novamente?",
            "Não",
            "Sim"
        );
    }

    public CancelarConfirmarDialog carregarVisualizarOrdemCarregamento()
    {
        return carregarMensagemSimples
        (
            "Salvar Ordem de Carregamento",
            "Ordem de carregamento salva com sucesso. Deseja visualizar a imagem?",
            "Não",
            "Sim"
        );
    }

    /**
     * The gray text colour is applied before the labels are filled and persists on this instance.
     */
    public CancelarConfirmarDialog carregarProblemasConexao()
    {
        btnCancelar.setTextColor(getContext().getResources().getColor(R.color.gray1));
        btnConfirmar.setTextColor(getContext().getResources().getColor(R.color.gray1));
        return carregarMensagemSimples
        (
            "Problemas na conexão",
            "Aparentemente, não há conexão com a internet. Deseja tentar carregar a tela novamente ou mais tarde?",
            "Tentar mais tarde",
            "Carregar agora"
        );
    }

    public CancelarConfirmarDialog carregarLigarGPS()
    {
        return carregarMensagemSimples
        (
            "Seu GPS está desligado",
            "O GPS do seu aparelho está desligado. Para acessar o mapa precisamos da sua localização atual. Deseja ligar agora?",
            "Não",
            "Sim"
        );
    }

    /**
     * Since this dialog is its own listener, both buttons only dismiss, unless a subclass
     * overrides onClickOK.
     */
    public CancelarConfirmarDialog carregarSemGPS()
    {
        carregarMensagemSimples
                (
                        "Seu GPS está desligado",
                        "Sem o GPS não podemos localizar as melhores ofertas para você. As ofertas estão ordenadas por data!",
                        "OK",
                        "Configurações do GPS"
                );

        // Registered after the text is set; a later setOnClickListener call from the caller
        // replaces this handler on both buttons.
        setOnClickListener(this);
        show();
        return this;
         }

    /**
     * Same flow as carregarSemGPS with a different subtitle: it fills the text, wires the built-in
     * listener and shows the dialog.
     */
    public CancelarConfirmarDialog alertNoGPS()
    {
        carregarMensagemSimples
                (
                        "Seu GPS está desligado",
                        "Ative o GPS do aparelho. Assim poderemos enviar as melhores ofertas para você.",
                        "OK",
                        "Configurações do GPS"
                );

        setOnClickListener(this);
        show();
        return this;
    }

    public CancelarConfirmarDialog carregarRemoverImagem()
    {
        return carregarMensagemSimples
        (
            "Remover Imagem?",
            "Você deseja remover a imagem?",
            "Não",
            "Sim"
        );
    }

    public CancelarConfirmarDialog carregarEnviarEmailMotorista()
    {
        return carregarMensagemSimples
        (
            "Reenviar senha para o motorista?",
            "Você deseja enviar um novo e-mail para o motorista redefinir sua senha?",
            "Não",
            "Sim"
        );
    }

    public CancelarConfirmarDialog carregarOfertaFaltaVeiculosAptos()
    {
        return carregarMensagemSimples
        (
            "Oops!",
            "Você não possui nenhum caminhão apto para esta oferta, deseja adicionar um novo veículo?",
            "Não",
            "Adicionar"
        );
    }

    public CancelarConfirmarDialog carregarOfertaFaltaMotoristaAtivos()
    {
        return carregarMensagemSimples
        (
            "Oops!",
            "Você não possui nenhum motorista ativo, deseja adicionar um novo motorista?",
            "Não",
            "Adicionar"
        );
    }

    public CancelarConfirmarDialog carregarCreditosNaoSuficientes()
    {
        return carregarMensagemSimples
        (
                "Oops!",
                "Você não possui créditos suficientes, deseja adicionar mais créditos?",
                "Não",
                "Adicionar"
        );
    }

    public CancelarConfirmarDialog carregarFormFailCapacidadeCargaBaixaCuidado()
    {
        return carregarMensagemSimples
                (
                        "Oops!",
                        "Cuidado. Você informou uma capacidade máxima muito baixa. Tem certeza que deseja utilizar esta capacidade?",
                        "Não",
                        "Sim"
                );
    }

    public CancelarConfirmarDialog carregarFormFailCapacidadeCargaAltaCuidado()
    {
        return carregarMensagemSimples
                (
                        "Oops!",
                        "Cuidado. Você informou uma capacidade máxima muito alta. Tem certeza que deseja utilizar esta capacidade?",
                        "Não",
                        "Sim"
                );
    }

    /**
     * Null-safe on both sides: a null listener is ignored, and a missing button is skipped without
     * affecting the other.
     */
    public CancelarConfirmarDialog setOnClickListener(android.view.View.OnClickListener click)
    {
        if(click != null)
        {
            if(btnCancelar != null)
            {
                btnCancelar.setTag("negativo");
                btnCancelar.setOnClickListener(click);
            }

            if(btnConfirmar != null)
            {
                btnConfirmar.setTag("positivo");
                btnConfirmar.setOnClickListener(click);
            }
        }
        return this;
    }

    @Override
    public void show() {
        super.show();

    }


    @Override
    public void onClick(View v)
    {
        this.dismiss();

        // Dismisses before routing, so a handler may safely open another dialog. Routing works
        // because tags are set only in setOnClickListener, which also attaches this handler, so
        // every view that reaches here carries one.
        if (v.getTag().equals("negativo"))
        {
            onClickCancel(v);
        }
        else if(v.getTag().equals("positivo"))
        {
            onClickOK(v);
        }
    }


    /**
     * A public, empty hook that a subclass can override to act on confirmation; the cancel
     * counterpart is private and cannot be overridden.
     */
    public void onClickOK(View v)
    {
        
    }

    private void onClickCancel(View v)
    {

    }

}
