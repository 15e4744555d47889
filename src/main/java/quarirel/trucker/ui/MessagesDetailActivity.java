/*
 * Shows one message conversation, with a header for the load or freight it concerns, and lets the
 * user send replies. onCreate reads the ids from the intent and binds views and handlers. loadData
 * then fetches the conversation by message_uuid and fills both the list and the header, and a
 * Timer repeats that fetch every 10 seconds while the screen is resumed. Sending a message sets
 * scrollBottom so the next load jumps to the newest entry, while timer reloads keep the user's
 * scroll position. A layout listener switches fullscreen flags depending on whether the soft
 * keyboard seems to be open.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quarirel.commons.bean.Freight;
import quarirel.commons.bean.Lot;
import quarirel.commons.bean.Mensagem;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.LotModel;
import quarirel.commons.model.MensagemModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.LazyImage.LazyImage;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.MessageChatDetailAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesDetailActivity extends BaseActivity {

    private Button btnMenu;
    private TextView tvNome, tvOrigem, tvDestino, tvOrdemCarregamento, tvDataCarga, tvTipoCarga;
    private ListView detalheConversa;
    private EditText mensagem;
    private RelativeLayout contentView;
    private ImageView logo, botaoEnviar;
    /**
     * Replaced wholesale on each successful load; nothing appends to it.
     */
    private List<Mensagem> mensagens;
    private LinearLayout footer;
    /**
     * The single polling timer; setTimer replaces it, and onPause and onDestroy cancel it.
     */
    private Timer timer;
    /**
     * freight_uuid goes to sending and to the loading-order screen, and message_uuid goes to both
     * fetching and sending; lot_uuid is read from the intent but no method here uses it.
     */
    private String freight_uuid, lot_uuid, message_uuid;
    /**
     * True when the next loaded list should jump to its last row; loadData consumes it.
     */
    private Boolean scrollBottom;
    private int tamanhoListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.novo_layout_messages_detail);

        if (getIntent().hasExtra("freight_uuid")) {
            this.freight_uuid = getIntent().getExtras().getString("freight_uuid");
        }

        if (getIntent().hasExtra("lot_uuid")) {
            this.lot_uuid = getIntent().getExtras().getString("lot_uuid");
        }

        // message_uuid falls back to an empty string instead of staying null, and is passed as-is
        // to the API calls.
        if (getIntent().hasExtra("message_uuid")) {
            this.message_uuid = getIntent().getExtras().getString("message_uuid");
        } else {
            this.message_uuid = "";
        }

        // Start at the newest message on first display.
        scrollBottom = true;

        // Views must be bound before the handlers and loadData touch them.
        loadComponents();
        loadActions();
        loadData();
        // Polling starts here, and onResume calls setTimer again; the cancel inside setTimer keeps
        // only one timer alive.
        setTimer();

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentView.getRootView().getHeight();
                // The gap between the root view's height and the bottom of the visible frame is
                // taken as the keyboard height.
                int keypadHeight = screenHeight - r.bottom;

                // Example: a root height of 2000 px and a visible bottom of 1200 px give 800 px,
                // above the 300 px threshold, so the keyboard counts as open; a small gap such as
                // a navigation bar stays under it.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    // Fullscreen is dropped while typing and restored once the keyboard closes.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    // keyboard is closed
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }
        });
    }

    private void loadComponents() {
        this.btnMenu = (Button) this.findViewById(R.id.btnMenu);

        this.tvNome = (TextView) this.findViewById(R.id.tvNome);
        this.logo = (ImageView) this.findViewById(R.id.logo);
        this.tvOrigem = (TextView) this.findViewById(R.id.tvOrigem);
        this.tvDestino = (TextView) this.findViewById(R.id.tvDestino);
        this.tvDataCarga = (TextView) this.findViewById(R.id.tvDataCarga);
        this.tvTipoCarga = (TextView) this.findViewById(R.id.tvTipoCarga);
        this.tvOrdemCarregamento = (TextView)this.findViewById(R.id.tvOrdemCarregamento);


        this.detalheConversa = (ListView) this.findViewById(R.id.detalheConversa);
        this.mensagem = (EditText) this.findViewById(R.id.mensagem);
        this.botaoEnviar = (ImageView) this.findViewById(R.id.botaoEnviar);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ligaDesliga);
        contentView = (RelativeLayout) findViewById(R.id.contentView);
    }

    private void loadActions() {

        this.btnMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();

            }
        });

        this.tvOrdemCarregamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the loading order for this freight, passing its uuid under the "frete"
                // key.
                Intent intent = new Intent(context, OrdemCarregamentoActivity.class);
                intent.putExtra("frete", freight_uuid);
                startActivity(intent);
            }
        });



        this.botaoEnviar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty draft sends nothing; both branches take focus off the input.
                if (mensagem.getText().toString().length() == 0)
                    mensagem.clearFocus();
                else {
                    mensagem.clearFocus();
                    // The progress indicator stays up until either callback dismisses it.
                    showProgress();
                    api.enviaMensagem(freight_uuid, mensagem.getText().toString(), message_uuid, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject j) {
                            dismissProgress();
                            mensagem.setText("");
                            // After a successful send, the reload scrolls to the end so the new
                            // message is visible.
                            scrollBottom = true;
                            loadData();
                        }

                        @Override
                        public void onError(int errno, ArrayList<String> errmsg) {
                            dismissProgress();
                            // Only the first error message is shown.
                            new OKDialog(context).alert(errmsg.get(0));
                        }
                    });
                }
            }
        });

        mensagem.clearFocus();
    }

    /**
     * Fetches the conversation and rebuilds the list and header in the response callbacks. It is
     * called from onCreate, after a send, and by the timer. If the result array is empty, the list
     * keeps its previous adapter, but the header is still cleared and refilled.
     */
    private void loadData() {
        api.getConversaMensagens(message_uuid, new ApiResponseHandler() {

            @Override
            public void onSuccess(JSONObject j) {
                try {
                    JSONArray resultado = j.getJSONArray("result");
                    if (resultado.length() > 0) {

                        mensagens = MensagemModel.getMensagens(resultado);
                        if (mensagens.size() > 0) {

                            MessageChatDetailAdapter adapter = new MessageChatDetailAdapter(context, mensagens);

                            // The new adapter takes the list back to the top, so the row the user
                            // scrolled to is put back where it was.
                            int primeira = detalheConversa.getFirstVisiblePosition();
                            View topo = detalheConversa.getChildAt(0);
                            detalheConversa.setAdapter(adapter);
                            // The offset is the first visible row's top minus the list padding, so
                            // a row half scrolled off stays half scrolled off after the adapter
                            // swap; with no child laid out yet, the offset is 0.
                            detalheConversa.setSelectionFromTop(primeira, topo == null ? 0 : topo.getTop() - detalheConversa.getPaddingTop());

                            if (scrollBottom) {
                                // Cleared before the post so that later timer reloads don't pull
                                // the user back down.
                                scrollBottom = false;

                                // Scroll to the last message once the list has been laid out
                                detalheConversa.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        detalheConversa.setSelection(detalheConversa.getAdapter().getCount() - 1);
                                    }
                                }, 500);
                            }
                        }
                    }


                    // Cleared first so that fields from a previous load don't linger when this
                    // response carries no lot.
                    tvNome.setText("");
                    tvOrigem.setText("");
                    tvDestino.setText("");
                    tvTipoCarga.setText("");


                    Freight freight = null;
                    // A missing or unparsable "freight" leaves freight null, and the code then
                    // falls back to a top-level "lot".
                    try {
                        JSONObject jsonFreight = j.getJSONObject("freight");
                        freight = FreightModel.GetObjectJson(jsonFreight);
                    } catch (Exception e) {
                    }

                    Lot lot = null;
                    Boolean isFreteLote = false;
                    // When the conversation belongs to a freight, the header uses the lot of the
                    // freight's offer order.
                    if (freight != null) {
                        lot = freight.offer.ordem.lot;
                        isFreteLote = true;
                    } else if (j.has("lot")) {
                        lot = LotModel.GetObjectJson(j.getJSONObject("lot"));
                    }

                    if (lot != null) {
                        tvOrigem.setText(lot.fromAdress.city.name + " - " + lot.fromAdress.city.uf);
                        tvDestino.setText(lot.toAddress.city.name + " - " + lot.toAddress.city.uf);
                        tvTipoCarga.setText(lot.cargo.cargoType.description + "/" + lot.cargo.name);

                        // Shows a single date when start and end match, otherwise "start a end".
                        tvDataCarga.setText(DateUtils.getFormattedDateForOffer(lot.startDate) + (lot.endDate.equals(lot.startDate) ? "" : " a " + DateUtils.getFormattedDateForOffer(lot.endDate)));

                        if (lot.company != null) {
                            tvNome.setText(lot.company.name);
                            if (lot.company.avatar != null) {
                                LazyImage.getInstance(context).DisplayImage(Api.getThumbPhotoUrl(lot.company.avatar), logo, R.drawable.meusdados_placeholderperfil);
                            }
                        }
                    }

                    // For a freight, the truck company's name overrides the lot company's name,
                    // and the photo comes from the nested freight JSON path; a failure on that
                    // path keeps whatever image was already set.
                    if (isFreteLote) {
                        tvNome.setText(freight.companyTruck.company.name);
                        try {
                            LazyImage.getInstance(context).DisplayImage(
                                    Api.getThumbPhotoUrl(j.getJSONObject("freight").getJSONObject("company_truck")
                                            .getJSONObject("company").getJSONObject("master")
                                            .getJSONObject("user").getString("photo")), logo, R.drawable.meusdados_placeholderperfil);
                        } catch (Exception e) {
                        }
                        // The freight's order date replaces the lot's date range.
                        tvDataCarga.setText(DateUtils.getFormattedDateForOffer(freight.offer.ordem.date));
                        // The loading-order link is visible only for a freight conversation.
                        tvOrdemCarregamento.setVisibility(View.VISIBLE);
                    } else {
                        tvOrdemCarregamento.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    // Any failure above stops the header update at that point; getMessage can
                    // return null, hence the fallback.
                    Log.e("MessagesDetail", ex.getMessage() == null ? "" : ex.getMessage());
                }
            }

            @Override
            public void onError(int errno, ArrayList<String> errmsg) {
                Log.e("DetailActivity", errmsg.get(0));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen isn't visible, and onResume starts a fresh timer.
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    private void setTimer() {
        // Stop any running timer so only one polls for messages
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        MensagemTimerTask timerTask = new MensagemTimerTask();
        // The first run comes 10 s after scheduling, then one every 10 s.
        timer.schedule(timerTask, 10000, 10000);
    }

    /**
     * Runs on the Timer's background thread, so it hands the work on rather than touching views
     * itself.
     */
    private class MensagemTimerTask extends TimerTask {

        @Override
        public void run() {
            AsyncTask<Void, Void, Void> tarefa = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // loadData is posted to the UI thread because its callbacks update views;
                        // the AsyncTask does nothing but this posting.
                        runOnUiThread(() -> loadData());
                    } catch (Exception ex) {
                    }
                    return null;
                }
            };
            // From Honeycomb on, the task runs on the thread pool executor, in parallel with other
            // AsyncTasks rather than on the serial default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tarefa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                tarefa.execute();
            }
        }
    }
}
