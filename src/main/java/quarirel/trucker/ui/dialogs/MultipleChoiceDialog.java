/*
 * Shows a non-cancelable dialog with a title, a checkable list and cancel/confirm buttons, where
 * the user may tick any number of rows. The constructor inflates the layout and keeps its views.
 * carregarCargasPreferidas fills the title, button texts and list through the private loader,
 * which shares the caller's list of checked positions with the adapter. Row clicks add or remove
 * positions in that same list, so getCheckeds returns the live selection. setOnClickListener gives
 * both buttons one listener that tells them apart by tag.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.MultipleChoiceDialogAdapter;

import java.util.ArrayList;

public class MultipleChoiceDialog extends Dialog{

    private final TextView tvTitulo;
    private final Button btnCancelar;
    private final Button btnConfirmar;
    private final ListView lvChoice;
    private final Context context;
    private ArrayList<String> choices;
    private ArrayList<Integer> checkeds;
    private MultipleChoiceDialogAdapter dialogAdapter;


    public MultipleChoiceDialog(Context context) {
        super(context, R.style.CustomDialog);

        // Only horizontal centering is set, so the vertical position is left to the window's
        // defaults.
        android.view.WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        // Back presses and outside taps do not close the dialog, so closing depends on the button
        // listener calling dismiss.
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so its size comes from the layout params given to
        // addContentView below.
        View layout = inflater.inflate(R.layout.dialog_multiple_choice, null);
        tvTitulo = (TextView)layout.findViewById(R.id.tvTitulo);
        btnCancelar = (Button)layout.findViewById(R.id.btnCancelar);
        btnConfirmar = (Button)layout.findViewById(R.id.btnConfirmar);
        lvChoice = (ListView)layout.findViewById(R.id.lvChoice);

        // Kept for building the adapter when the list is loaded, after construction.
        this.context = context;

        addContentView(layout, new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** carrega a configuração para mostrar uma mensagem simples */
    private MultipleChoiceDialog carregarMensagemSimples(String title, String cancel, String confirm, ArrayList<String> choicesString, ArrayList<Integer> checkedsId){
        tvTitulo.setText(title);
        btnCancelar.setText(cancel);
        btnConfirmar.setText(confirm);
        // Both lists are kept by reference, so the clicks below change the list the caller passed
        // in; getCheckeds and getChoices return null until a loader runs.
        choices = choicesString;
        checkeds = checkedsId;
        dialogAdapter = new MultipleChoiceDialogAdapter(context, choices, checkeds);
        lvChoice.setAdapter(dialogAdapter);

        // A transparent selector hides the row press highlight, leaving the toggle as the only
        // checked-state cue.
        lvChoice.setSelector(android.R.color.transparent);
        lvChoice.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ToggleButton check = (ToggleButton) view.findViewById(R.id.imgvCheck);
                        // The row's toggle is flipped first, and the checked list is then updated
                        // from its new state.
                        check.setChecked(!check.isChecked());

                        if(check.isChecked()){
                            // The contains check keeps each position at most once; toggling row 2
                            // on, off, then on leaves [2], not [2, 2].
                            if(!checkeds.contains(position)) checkeds.add(position);
                        }else{
                            // indexOf turns the position into a list index because remove(int)
                            // removes by index; remove(position) would drop whatever entry sits at
                            // that index.
                            if(checkeds.contains(position)) checkeds.remove(checkeds.indexOf(position));
                        }

                        // mandando o adpter me atualizar
                        dialogAdapter.checkeds = checkeds;
                        // Redrawing makes recycled row views take their checked state from the
                        // list rather than from their old toggle.
                        dialogAdapter.notifyDataSetChanged();
                    }
                }
        );
        return this;
    }

    /** carrega a lista de cargas preferidas */
    public MultipleChoiceDialog carregarCargasPreferidas(ArrayList<String> cargas, ArrayList<Integer> checkeds){
        // Fixed Portuguese title and button texts, with OK as the confirm text.
        return carregarMensagemSimples("Cargas preferidas", "Cancelar", "OK", cargas, checkeds);
    }

    /** associa um listener de interação com o usuário nos botões cancelar e confirmar */
    public MultipleChoiceDialog setOnClickListener(View.OnClickListener click){
        // A null listener leaves the buttons as they were.
        if(click != null){
            // The tags let the single shared listener see which button was pressed by reading
            // getTag.
            btnCancelar.setTag("negativo");
            btnCancelar.setOnClickListener(click);
            btnConfirmar.setTag("positivo");
            btnConfirmar.setOnClickListener(click);
        }
        return this;
    }

    public ArrayList<Integer> getCheckeds() {
        return checkeds;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    @Override
    public void show() {
        super.show();
    }
}
