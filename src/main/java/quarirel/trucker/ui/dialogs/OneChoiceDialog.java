/*
 * Shows a non-cancelable single-choice list and confirms as soon as a row is tapped. Each public
 * loader builds a list of labels and an optional preselected position, then hands both to the
 * private loader, which sets the adapter and the row listener. A tap replaces the checked list
 * with that one position and clicks the confirm button. The listener given to setOnClickListener
 * then receives the "positivo" tag and can read getCheked or getChekedId. A loader must run before
 * show and before the getters, which read lists set only by a loader.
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

import quarirel.commons.bean.Driver;
import quarirel.commons.bean.Hour;
import quarirel.commons.bean.MessageType;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.DriverModel;
import quarirel.commons.model.MessageTypeModel;
import quarirel.commons.model.OfferModel;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.model.VehicleModel;
import quarirel.trucker.App;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.OneChoiceDialogAdapter;

import java.util.ArrayList;
import java.util.List;

public class OneChoiceDialog extends Dialog{

    private final TextView tvTitulo;
    private final Button btnCancelar;
    private final Button btnConfirmar;
    private final ListView lvChoice;
    private final Context context;
    private ArrayList<String> choices;
    private ArrayList<Integer> checkeds;
    private OneChoiceDialogAdapter dialogAdapter;


    public OneChoiceDialog(Context context) {
        super(context, R.style.CustomDialog);

        android.view.WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_one_choice, null);
        tvTitulo = (TextView)layout.findViewById(R.id.tvTitulo);
        btnCancelar = (Button)layout.findViewById(R.id.btnCancelar);
        btnConfirmar = (Button)layout.findViewById(R.id.btnConfirmar);
        lvChoice = (ListView)layout.findViewById(R.id.lvChoice);

        this.context = context;

        addContentView(layout, new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** carrega a configuração para mostrar uma mensagem simples */
    private OneChoiceDialog carregarMensagemSimples(String title, String cancel, String confirm, ArrayList<String> choicesString, ArrayList<Integer> checkedsId){
        tvTitulo.setText(title);
        btnCancelar.setText(cancel);
        btnConfirmar.setText(confirm);
        choices = choicesString;
        // Shared with the adapter by reference; row clicks keep it to exactly one entry.
        checkeds = checkedsId;
        dialogAdapter = new OneChoiceDialogAdapter(context, choices, checkeds);
        lvChoice.setAdapter(dialogAdapter);

        lvChoice.setSelector(android.R.color.transparent);
        lvChoice.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ToggleButton check = (ToggleButton) view.findViewById(R.id.imgvCheck);
                        // Set to true rather than toggled, so tapping the row that is already
                        // checked keeps it selected.
                        check.setChecked(true);

                        // Clearing before adding keeps a single position; with [1] checked,
                        // tapping row 3 gives [3].
                        checkeds.clear();
                        checkeds.add(position);

                        dialogAdapter.checkeds = checkeds;
                        dialogAdapter.notifyDataSetChanged();
                        // Clicking confirm here runs the confirm listener straight away, so
                        // picking a row also confirms it; with no listener set, the tap only
                        // updates the rows.
                        btnConfirmar.performClick();
                    }
                }
        );
        return this;
    }

    /** método para carregar a lista de carrocerias */
    public OneChoiceDialog carregarEscolhaCarroceria(TruckModel truckModel){
        // Labels and the preselected index come from the same active list, so the index found for
        // truckModel points at its label row.
        ArrayList<TruckModel> truckModels = TruckModelModel.GetActives();
        ArrayList<Integer> checkedId = new ArrayList<>();
        // A null bean leaves nothing preselected; the same rule holds in the loaders below.
        if(truckModel != null) {
            checkedId.add(truckModels.indexOf(truckModel));
        }
        return carregarMensagemSimples("Escolha a carroceria", "Cancelar", "OK", TruckModelModel.GetListStringFromArray(truckModels), checkedId);
    }

    /** método para carregar uma lista de "MessageType" ou seja, tipos de contatos */
    public OneChoiceDialog carregarEscolhaContato(MessageType messageType){
        // Reads the message types held on the App instance instead of querying a model class.
        ArrayList<MessageType> messageTypes = App.getInstance().messageTypes;
        ArrayList<Integer> checkedId = new ArrayList<>();
        if(messageType != null) checkedId.add(messageTypes.indexOf(messageType));
        return carregarMensagemSimples("Selecione o tipo de contato", "Cancelar", "OK", MessageTypeModel.GetListStringFromArray(messageTypes), checkedId);
    }

    /** método para carregar a lista de caminhões */
    public OneChoiceDialog carregarEscolhaCaminhao(TruckType truckType){
        ArrayList<TruckType> types = TruckTypeModel.GetActives();
        ArrayList<Integer> checkedId = new ArrayList<>();
        if(truckType != null) {
            checkedId.add(types.indexOf(truckType));
        }
        return carregarMensagemSimples("Escolha o caminhão", "Cancelar", "OK", TruckTypeModel.GetListStringFromArray(types), checkedId);
    }

    /**
     * hora is the hour number to preselect, and horas supplies both the labels and the lookup.
     */
    public OneChoiceDialog carregarEscolhaHorarioOferta(int hora, ArrayList<Hour> horas){
        ArrayList<Integer> checkedID = new ArrayList<>();
        // An hour of zero or below leaves nothing preselected. The Hour with that number is looked up.
        if(hora > 0) {
            Hour h = new Hour();
            h.number = hora;
            checkedID.add(horas.indexOf(h));
        }
        return carregarMensagemSimples("Escolha um horário", "Cancelar", "OK", OfferModel.GetListStringFromArray(horas), checkedID);
    }

    /** método para carregar a lista de meus caminhões. usando vehicle model */
    public OneChoiceDialog carregarMeusCaminhoes(Vehicle vehicle){
        // Fetched once and used for both labels and the index, so positions line up.
        List<Vehicle> vehiclesList =VehicleModel.GetActives();
        ArrayList<Integer> checkedId = new ArrayList<>();
        if(vehicle != null) checkedId.add(vehiclesList.indexOf(vehicle));
        return carregarMensagemSimples("Escolha o Veiculo", "Cancelar", "OK", VehicleModel.GetListStringFromArray(vehiclesList), checkedId);
    }

    /** método para carregar a lista de caminhões aptos na oferta */
    public OneChoiceDialog carregarMeusCaminhoesAptos(Vehicle vehicle, ArrayList<Vehicle>aptos){
        ArrayList<Integer> checkedId = new ArrayList<>();
        // Unlike carregarMeusCaminhoes, the caller supplies the list, so labels and index both
        // come from aptos.
        if(vehicle != null) checkedId.add(aptos.indexOf(vehicle));
        return carregarMensagemSimples("Escolha o Veiculo", "Cancelar", "OK", VehicleModel.GetListStringFromArray(aptos), checkedId);
    }

    public OneChoiceDialog carregarEscolhaMotorista(Driver driver){
        List<Driver> drivers =DriverModel.GetActives();
        ArrayList<Integer> checkedId = new ArrayList<>();
        if(driver != null) checkedId.add(drivers.indexOf(driver));
        return carregarMensagemSimples("Escolha o Motorista", "Cancelar", "OK", DriverModel.GetListStringFromArray(drivers), checkedId);
    }

    public OneChoiceDialog carregarEscolhaGaleria(){
        // Position 0 is Galeria and 1 is Camera; nothing is preselected, so getChekedId gives the
        // tapped position.
        ArrayList<String> lista = new ArrayList<>();
        lista.add("Galeria");
        lista.add("Camera");
        return carregarMensagemSimples("Obter a imagem de onde?", "Cancelar", "OK", lista, new ArrayList<Integer>());
    }

    /** associa um listener de interação com o usuário nos botões cancelar e confirmar */
    public OneChoiceDialog setOnClickListener(View.OnClickListener click){
        if(click != null){
            // Tags let one listener tell cancel from confirm, including the confirm clicks sent by
            // row taps.
            btnCancelar.setTag("negativo");
            btnCancelar.setOnClickListener(click);
            btnConfirmar.setTag("positivo");
            btnConfirmar.setOnClickListener(click);
        }
        return this;
    }

    public String getCheked(){
        // Gives the label at the first checked position, or null when nothing is checked or there
        // are no choices; with choices [Galeria, Camera] and checkeds [1] it returns Camera.
        return !checkeds.isEmpty() && !choices.isEmpty() ? choices.get(checkeds.get(0)) : null;
    }

    /** o id da posição*/
    public Integer getChekedId(){
        // Same null rule as getCheked, but returns the position itself instead of its label.
        return !checkeds.isEmpty() && !choices.isEmpty() ? checkeds.get(0) : null;
    }

    @Override
    public void show() {
        super.show();
    }
}
