/*
 * Lets the user type a free-form message and a recipient callsign of up to five digits. It checks
 * both, sends the text as a packet over the shared connection, adds it to the message history,
 * then leaves the window. The "from" extra sets how the window behaves. Without it the window acts
 * as a top-level screen and returns to the standard message list; with it the window is a reply
 * form, prefilled with that callsign, that simply closes. A message to recipient 0 is first
 * checked against a value computed from server time and can change the city id instead of being
 * sent.
 */
package android.taxi.activities;

import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.data.HistoryEntry;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.TextMessagePacket;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

import ru.elite.client.R;

/**
 * Окошко отправки произвольного сообщения
 */
public class SendMessageWin extends WinManager implements View.OnClickListener {
    EditText messageEdit, toEdit;
    /**
     * Integer.MIN_VALUE means no "from" extra was passed, so this is not a reply; onCreate
     * overwrites it from the intent.
     */
    private int from = Integer.MIN_VALUE;

    @Override
    protected void openMainMenu() {
        // In reply mode the main-menu action does nothing, so the only way out is back, which
        // closes this window.
        if (from == Integer.MIN_VALUE)
            super.openMainMenu();
    }

    @Override
    protected void openParkings() {
        if (from == Integer.MIN_VALUE)
            showWindow(this, StandartMessagesWin.class);
        else
        closeWindow();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                openParkings();
                break;
            case R.id.send:
                // This default text survives only when the recipient is not an integer, because
                // NumberFormatException is caught silently below; every other thrown Exception
                // replaces it with its own message.
                String errorText = "В поле кому можно вводить только 5 цифр.";
                try {
                    // For example "123456" parses but fails the 99999 limit, and "12a" throws
                    // NumberFormatException and shows the default text.
                    int parse = Integer.parseInt(toEdit.getText()
                            .toString());
                    if(parse < 0)
                        throw new Exception("В поле \"Кому\" можно вводить только положительные цифры.");
                    if (parse > 99999)
                        throw new Exception("В поле \"Кому\" можно вводить только пять цифр.");

                    if(messageEdit.getText().toString().equals(""))
                        throw new Exception("Необходимо ввести текст в поле сообщение.");

                    // The limit counts characters of the editable text: 255 passes, 256 is
                    // rejected.
                    if(messageEdit.getText().length() > 255)
                        throw new Exception("Текст одного сообщения не должен превышать 255 символов.");

                    // Recipient 0 gets an extra check first. Any exception inside it, such as text
                    // without "!" or a non-numeric first part, is swallowed, and the message is
                    // then sent normally.
                    if(parse == 0){
                        try {
                            String[] text = messageEdit.getText().toString().split("!");
                            // The check runs only while serverTimeBase is nonzero; otherwise the
                            // message goes straight to sending.
                            if(TaxiAppController.serverTimeBase != 0L) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(TaxiAppController.getServerTime());
                                float serverMonth = (calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH)*12);
                                float divisor = 5;
                                int kay = (int)(serverMonth / divisor * divisor);
                                int mey = kay - 2000;
                                int result = mey / 5;

                                // The part before the first "!" must equal the value derived from
                                // the server date; the part after it becomes the city id.
                                if(result == Integer.parseInt(text[0])) {
                                    AppConfig.setCityId(text[1]);
                                    // On a match the method returns without sending, recording
                                    // history, toasting or navigating.
                                    return;
                                }
                            }
                        } catch(Exception e){/*ничего*/}
                    }

                    // The sender is the device's own callsign, AppConfig.callId, and the text goes
                    // out exactly as typed.
                    ConnectionManager.getInstance().sendPacket(
                            new TextMessagePacket(parse, AppConfig.callId,
                                    messageEdit.getText().toString(), 0));

                    MessagesHistoryWin.addEntry(new HistoryEntry(
                            messageEdit.getText().toString(),
                            AppConfig.callId, parse));

                    Toast.makeText(getCurrentActivity(),
                            "Сообщение позывному " + parse + " отправлено",
                            Toast.LENGTH_SHORT).show();
                    // After a successful send, the same navigation rule as openParkings applies.
                    if (from == Integer.MIN_VALUE)
                        showWindow(this, StandartMessagesWin.class);
                    else
                    closeWindow();
                    // This break skips the error dialog; every failure path falls through to it.
                    break;
                } catch (NumberFormatException n) {
                } catch (Exception e) {
                    errorText = e.getMessage();
                }
                buildMessageDialog(errorText, null).show();


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sendmessage);

        ((Button) findViewById(R.id.back)).setOnClickListener(this);
        ((Button) findViewById(R.id.send)).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // A missing key keeps the MIN_VALUE sentinel, so the window opens in top-level mode.
        from = extras.getInt("from", Integer.MIN_VALUE);

        messageEdit = (android.widget.EditText) findViewById(R.id.messageEdit);
        messageEdit.requestFocus();

        toEdit = (android.widget.EditText) findViewById(R.id.toEdit);
        toEdit.setHint("Кому (позывной):");
        // Recipient defaults to 0 unless a reply callsign replaces it just below.
        toEdit.setText("0");

        messageEdit.setHint("Сообщение:");

        if (from != Integer.MIN_VALUE)
            toEdit.setText(String.valueOf(from));

        setTitle("Произвольное сообщение");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
