/*
 * Robolectric tests for the messaging screens against a local BackendServer: each test builds a
 * fleet through FreightJobsTest.fleet, has the carrier write through server.carrierReply, logs in
 * and opens the messages screen from the launcher. The screens' 10-second refresh never fires on
 * its own here; tick() builds the activity's inner MensagemTimerTask by reflection and runs it on
 * a separate thread, after which the test waits for the screen to show the change. The chat test
 * pauses frames, so until() advances the main looper's clock in 50 ms steps while it polls. The
 * avatar test drives MessageChatAdapter directly with a one-off HTTP host.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.dialogTexts;
import static quarirel.trucker.AppRun.loginToLauncher;
import static quarirel.trucker.AppRun.openController;
import static quarirel.trucker.AppRun.pressOk;
import static quarirel.trucker.AppRun.rows;
import static quarirel.trucker.AppRun.started;
import static quarirel.trucker.AppRun.tapRow;
import static quarirel.trucker.FreightJobsTest.fleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.TimerTask;

import backend.BackendServer;
import quarirel.commons.bean.Mensagem;
import quarirel.trucker.FreightJobsTest.Fleet;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.MessagesActivity;
import quarirel.trucker.ui.MessagesDetailActivity;
import quarirel.trucker.ui.NovaMensagemActivity;
import quarirel.trucker.ui.OrdemCarregamentoActivity;
import quarirel.trucker.ui.adapters.MessageChatAdapter;

/** Issue 7: conversations (MessagesActivity), a chat (MessagesDetailActivity) and a new message (NovaMensagemActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /** One tick of the screen's 10-second refresh timer, as java.util.Timer would run it (on its own thread). */
    static void tick(Activity screen) throws Exception {
        // The task class is found by the name <Activity>$MensagemTimerTask; as an inner class its
        // constructor takes the enclosing activity, and setAccessible lets a non-public
        // constructor be called.
        java.lang.reflect.Constructor<?> c = Class.forName(screen.getClass().getName() + "$MensagemTimerTask").getDeclaredConstructor(screen.getClass());
        c.setAccessible(true);
        // A TimerTask is a Runnable; running it on its own thread and joining means its work off
        // the main thread is done on return, while the UI updates it posts still need the main
        // looper.
        Thread t = new Thread((TimerTask) c.newInstance(screen));
        t.start();
        t.join();
    }

    /** Waits as AppRun.waitFor does, letting the clock run so that frames (paused, see below) come. */
    static void until(Callable<Boolean> condition) throws Exception {
        AppRun.waitFor(() -> {
            // Each poll moves the main looper's clock by 50 ms, so delayed posts and paused frames
            // get to run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Job 3: the conversations from the summary, a row opening its chat, delete after confirm, the refresh. */
    @Test
    public void conversationsListOpenDeleteAndRefresh() throws Exception {
        BackendServer server = AppRun.start();
        // Two freights, each given one carrier reply, so the list must show two conversations.
        Fleet f = fleet(2, "2");
        server.carrierReply(f.freights.get(0), "Confirme o horário de chegada");
        server.carrierReply(f.freights.get(1), "Documentos conferidos");
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        launcher.findViewById(R.id.btnMessages).performClick();
        ActivityController<MessagesActivity> ctl = openController(launcher, MessagesActivity.class);
        MessagesActivity screen = ctl.get();
        ListView list = screen.findViewById(R.id.listaConversasTransportadoras);
        // Waits until the list is shown with both rows.
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && rows(list).size() == 2);
        assertEquals("Transportadoras", ((TextView) screen.findViewById(R.id.tvTituloTransportadora)).getText().toString());
        // The later reply is the first row, so newer conversations come first.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("Translog Paulista") && rows(list).get(0).contains("Documentos conferidos"));
        assertTrue(rows(list).get(1), rows(list).get(1).contains("Confirme o horário de chegada"));
        assertEquals(View.GONE, screen.findViewById(R.id.btnConversaCaminhoneiros).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnConversaDonoCarga).getVisibility());

        // Row 1 holds the earlier reply, and it opens the chat of the first freight.
        tapRow(list, 1);
        Intent chat = started(screen, MessagesDetailActivity.class);
        assertEquals(f.freights.get(0), chat.getStringExtra("freight_uuid"));

        // The trash button belongs to a row view built straight from the adapter for position 0.
        View trash = list.getAdapter().getView(0, null, list).findViewById(R.id.botaoExcluir);
        trash.performClick();
        // btnRight closes the confirmation without deleting, so both rows remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
        AppRun.waitFor(() -> true);
        assertEquals(2, rows(list).size());
        trash.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(), dialogTexts().contains("Tem certeza que deseja apagar o histórico desta conversa?"));
        // btnLeft confirms; the first row's conversation goes, leaving the one with the earlier
        // reply.
        confirm.findViewById(R.id.btnLeft).performClick();
        AppRun.waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).contains("Confirme o horário de chegada"));

        // The section button collapses the list.
        screen.findViewById(R.id.btnConversaTransportadora).performClick();
        assertEquals(View.GONE, list.getVisibility());
        server.carrierReply(f.freights.get(0), "Chegou a nota fiscal");
        tick(screen);
        // The refresh after a new reply shows the list again with the new text.
        AppRun.waitFor(() -> list.getVisibility() == View.VISIBLE && AppRun.texts(screen).contains("Chegou a nota fiscal"));

        // The last conversation deleted elsewhere: the refresh finds none, and expanding the section says so.
        AppRun.ok(h -> AppRun.api().deleteChatHistory(f.freights.get(0), h));
        tick(screen);
        AppRun.waitFor(() -> list.getVisibility() == View.GONE);
        screen.findViewById(R.id.btnConversaTransportadora).performClick();
        assertEquals("Você não possui mensagens de transportadoras!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());
        // Takes the screen through its normal end of life before the test ends.
        ctl.pause().stop().destroy();
    }

    /** Job 3: a row reused for another conversation while the first one's avatar still loads keeps the second one's avatar. */
    @Test
    public void reusedConversationRowKeepsItsOwnAvatar() throws Exception {
        // The first one's photo, from a host of its own. This JVM turns content typed image/* into AWT images, where a
        // device gives the stream the adapter reads, so it is sent untyped.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG as the first conversation's avatar bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, read back when the avatar address is built.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        host.start();
        Mensagem first = new Mensagem(), second = new Mensagem();
        first.avatar = "http://127.0.0.1:" + host.getAddress().getPort() + "/foto.png";
        second.avatar = ""; // no photo
        first.unread = second.unread = false;
        MessageChatAdapter adapter = new MessageChatAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(first, second));
        List<Runnable> downloads = new ArrayList<>();
        // Download tasks are collected instead of run, so the test chooses when each ends; null
        // restores the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // The row built for position 0 is handed back as the recycled view for position 1, as a
        // list does while scrolling.
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Both getView calls queued a task; the second conversation's runs first, so the first
        // one's stale download finishes last, and idling after each lets its result reach the row.
        for (int i : new int[]{1, 0}) { // the second conversation's download ends first
            Thread t = new Thread(downloads.get(i));
            t.start();
            t.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.stop(0);
        Drawable avatar = ((ImageView) row.findViewById(R.id.foto)).getDrawable();
        // The row shows the second conversation's empty avatar: no drawable, or one without a
        // bitmap.
        assertTrue(avatar == null || ((BitmapDrawable) avatar).getBitmap() == null);
    }

    /** Job 4: a chat's thread and header, own messages told apart, sending (empty text refused), the refresh. */
    @Test
    public void chatShowsThreadSendsAndRefreshes() throws Exception {
        BackendServer server = AppRun.start();
        // One freight with one carrier message starts the thread.
        Fleet f = fleet(1, "2");
        String freight = f.freights.get(0);
        server.carrierReply(freight, "Motorista já saiu?");
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        launcher.findViewById(R.id.btnMessages).performClick();
        ActivityController<MessagesActivity> list = openController(launcher, MessagesActivity.class);
        MessagesActivity messages = list.get();
        ListView conversations = messages.findViewById(R.id.listaConversasTransportadoras);
        AppRun.waitFor(() -> rows(conversations).size() == 1);
        tapRow(conversations, 0);
        // The chat's keyboard watcher sets window flags on every layout, which lays the window out again: on a device once
        // a frame, here without end unless frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<MessagesDetailActivity> ctl = openController(messages, MessagesDetailActivity.class);
        MessagesDetailActivity chat = ctl.get();
        ListView thread = chat.findViewById(R.id.detalheConversa);
        // Frames are paused, so this wait must move the clock for the thread to fill.
        until(() -> rows(thread).size() == 1);
        List<String> header = AppRun.texts(chat);
        String company = server.getCompany(f.email).getString("name");
        // The header must show the company, the origin and destination cities and the cargo text.
        for (String t : new String[]{company, "São Paulo - SP", "Curitiba - PR", "Carga seca/Alimentos embalados"}) {
            assertTrue(t + " in " + header, header.contains(t));
        }
        View theirs = thread.getAdapter().getView(0, null, thread);
        assertTrue(((TextView) theirs.findViewById(R.id.writer)).getText().toString().startsWith("Marta Okada - "));
        // The carrier's message carries the grey corner; the user's own carries the yellow one
        // below.
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.cantoCinza).getVisibility());

        EditText text = chat.findViewById(R.id.mensagem);
        // Sending with an empty field stores nothing: the server still lists only the carrier's
        // message.
        chat.findViewById(R.id.botaoEnviar).performClick();
        until(() -> true);
        assertEquals(1, AppRun.fetchApi("messages/" + freight + "/list", f.sid).getJSONArray("result").length());
        text.setText("Saiu às 8h");
        chat.findViewById(R.id.botaoEnviar).performClick();
        // After a send the field is cleared and the message appears in the thread.
        until(() -> text.length() == 0 && AppRun.texts(chat).contains("Saiu às 8h"));
        assertEquals("", text.getText().toString());
        View mine = thread.getAdapter().getView(1, null, thread);
        assertEquals("Saiu às 8h", ((TextView) mine.findViewById(R.id.mensagem)).getText().toString());
        assertTrue(((TextView) mine.findViewById(R.id.writer)).getText().toString().startsWith(company + " - "));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.cantoAmarelo).getVisibility());
        JSONArray stored = AppRun.fetchApi("messages/" + freight + "/list", f.sid).getJSONArray("result");
        // Index 1 because the carrier's message came first.
        assertEquals("Saiu às 8h", stored.getJSONObject(1).getString("body"));

        server.carrierReply(freight, "Obrigada, aguardo");
        tick(chat);
        until(() -> AppRun.texts(chat).contains("Obrigada, aguardo"));
        // Scrolled up in a long thread, the refresh keeps the place.
        for (int i = 1; i <= 20; i++) server.carrierReply(freight, "Mensagem " + i);
        tick(chat);
        // 23 rows: the first carrier message, the sent one, "Obrigada, aguardo" and the 20 new
        // ones.
        until(() -> thread.getCount() == 23);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the scroll to the sent message
        thread.setSelection(10);
        until(() -> thread.getFirstVisiblePosition() == 10);
        server.carrierReply(freight, "Mais uma");
        tick(chat);
        // 24 rows after "Mais uma", and no layout pending, before the position is read.
        until(() -> thread.getCount() == 24 && !thread.isLayoutRequested());
        // The refresh kept the first visible row at 10 instead of scrolling to the end.
        assertEquals(10, thread.getFirstVisiblePosition());
        chat.findViewById(R.id.tvOrdemCarregamento).performClick();
        // The loading-order link opens OrdemCarregamentoActivity for this freight under the extra
        // "frete".
        assertEquals(freight, started(chat, OrdemCarregamentoActivity.class).getStringExtra("frete"));
        // The chat is torn down before the list screen that opened it.
        ctl.pause().stop().destroy();
        list.pause().stop().destroy();
    }

    /** Job 5: "new message" picks one of the fetched contacts, opens the new-message screen with it, and sends. */
    @Test
    public void newMessageToAContact() throws Exception {
        BackendServer server = AppRun.start();
        Fleet f = fleet(1, "2");
        String freight = f.freights.get(0);
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        launcher.findViewById(R.id.btnMessages).performClick();
        ActivityController<MessagesActivity> ctl = openController(launcher, MessagesActivity.class);
        MessagesActivity screen = ctl.get();
        // Waits until the loading dialog has closed before using the screen.
        AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btnNovaMensagem).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Contacts are labeled by the freight's route, origin and destination cities.
        assertEquals("São Paulo - Curitiba", pick.getListView().getAdapter().getItem(0).toString());
        shadowOf(pick).clickOnItem(0);
        NovaMensagemActivity compose = AppRun.open(screen, NovaMensagemActivity.class);
        List<String> texts = AppRun.texts(compose);
        // The compose screen shows the freight uuid's first dash-separated block and the company's
        // name.
        assertTrue(texts.toString(), texts.contains(freight.split("-")[0]) && texts.contains(server.getCompany(f.email).getString("name")));
        compose.findViewById(R.id.botaoEnviar).performClick();
        // An empty send is refused with this prompt and the screen stays open.
        pressOk("Escreva a sua mensagem.");
        assertTrue(!compose.isFinishing());
        ((EditText) compose.findViewById(R.id.mensagem)).setText("Qual o horário da descarga?");
        compose.findViewById(R.id.botaoEnviar).performClick();
        // A successful send finishes the compose screen.
        AppRun.waitFor(compose::isFinishing);
        JSONArray stored = AppRun.fetchApi("messages/" + freight + "/list", f.sid).getJSONArray("result");
        // Index 0, since this freight had no messages before.
        assertEquals("Qual o horário da descarga?", stored.getJSONObject(0).getString("body"));
        ctl.pause().stop().destroy();
    }
}
