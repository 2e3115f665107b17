/*
 * Shows a list of message actions. Outside reply mode there are fixed shift actions; in both modes
 * there are "free-form" and "call operator", the enabled messages from the static messageItems
 * array, and "history". Tapping an array item asks for confirmation, then sends its code as a
 * packet to the reply callsign (0 when not replying), records it in the history and navigates. The
 * fixed entries open other windows, dial phone numbers from AppConfig, or send a shift-close
 * request. setMessageItems replaces the array; getMessageText reads it and, if a code is not
 * found, sends a query packet.
 */
package android.taxi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.OrderManager;
import android.taxi.data.CodedText;
import android.taxi.data.HistoryEntry;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.util.Utils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.elite.client.R;

public class StandartMessagesWin extends WinManager implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Starts empty and is filled only through setMessageItems.
     */
    private static CodedText[] messageItems = {
    };
    private ArrayList<CodedText> listItems;
    private int from = Integer.MIN_VALUE;

    public static String getMessageText(int code)
    {
        String message = "";
        // The whole array is scanned, so the last entry matching the code wins.
        for(int i = 0; i < StandartMessagesWin.messageItems.length; i++) {
            if(StandartMessagesWin.messageItems[i].code == code)
                message = StandartMessagesWin.messageItems[i].text;
        }

        if(message == "") {
            // A query packet goes out on every lookup that finds no text, so repeated lookups of
            // an unknown code each send one.
            ConnectionManager.getInstance().sendPacket(
                    new QueryPacket((byte) 2));
        }

        return message;
    }

    public static void setMessageItems(CodedText[] messageItems) {
        StandartMessagesWin.messageItems = messageItems;
    }

    //Вызов телефонного номера
    private void callPhone(String telephone) {
        telephone = normalizePhone(telephone);
        // ACTION_CALL dials straight away without a confirmation screen, which on Android needs
        // the CALL_PHONE permission.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", telephone, null));
        startActivity(callIntent);
    }
    //Нормализация номера телефона для последующего вызова.
    private String normalizePhone(String phone){
        // An 11-digit number starting with 8, such as 8XXXXXXXXXX, becomes +7XXXXXXXXXX; any other
        // number passes through unchanged.
        if(phone.startsWith("8") && phone.length() == 11)  // Россия
            phone = "+7" + phone.substring(1);
        return phone;
    }

    private void populateList() {
        ListView listView = (ListView) findViewById(R.id.carList);

        listItems = new ArrayList<CodedText>();
        // onItemClick reads listItems by position, so this order is what clicks map to. The
        // 444/445/555 shift entries appear only outside reply mode.
        if (from == Integer.MIN_VALUE) {
            listItems.add(new CodedText("Открыть смену (фото)", 444));
            listItems.add(new CodedText("Подтвердить смену (звонок)", 445));
            listItems.add(new CodedText("Закрыть смену", 555));
        }
        listItems.add(new CodedText("Другое...", 666));
        listItems.add(new CodedText("Позвонить оператору", 667));
        // Disabled entries from the array are left out.
        for (int i = 0; i < StandartMessagesWin.messageItems.length; i++) {
            if (StandartMessagesWin.messageItems[i].enabled) {
                listItems.add(StandartMessagesWin.messageItems[i]);
            }
        }
        listItems.add(new CodedText("История...", 777));

        listView.setAdapter(new ArrayAdapter<CodedText>(this,
                R.layout.custom_list_item, listItems));
        listView.setOnItemClickListener(this);
    }

    private void callConfirmPhone() {
        // callPhone is passed as the callback for the CONFIRMSMENPHONE value.
        AppConfig.fetchIfPresent("CONFIRMSMENPHONE", telephone -> callPhone(telephone));
    }

    private void callOperatorPhone() {
        // callPhone is passed as the callback for the OPERATORPHONE value.
        AppConfig.fetchIfPresent("OPERATORPHONE", telephone -> callPhone(telephone));
    }

    @Override
    protected void openMainMenu() {
        if (from == Integer.MIN_VALUE)
            super.openMainMenu();
    }

    @Override
    protected void openParkings() {
        if (from != Integer.MIN_VALUE)
            closeWindow();
        else
            openOrderOrParkings();
    }

    protected void openOrderOrParkings() {
        // Opens the active order if there is one, otherwise the parkings list.
        if(OrderManager.hasOrder()) {
            OrderManager.openOrderWin();
        }else
            showWindow(this, ParkingsWin.class);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // The back button works as "next page". It moves the selection to the last visible
                // row and wraps to 0 once the end is reached. For example, with 20 rows and last
                // visible 19 it goes to 0; with last visible 8 it goes to 8.
                final ListView listView = (ListView) findViewById(R.id.carList);
                // Posted to the list's queue so it runs on the list's thread after pending layout.
                listView.post(new SafeRunnable() {
                    public void execute() {
                        int count = listView.getCount();
                        int selectedItem = listView.getLastVisiblePosition();
                        if (selectedItem >= count - 1)
                            selectedItem = 0;
                        listView.setSelection(selectedItem);
                    }
                });
                break;
            case R.id.parkings:
                // In reply mode this button is relabelled "Назад" and closes the window through
                // openParkings.
                if (from == Integer.MIN_VALUE)
                    showWindow(this, ParkingsWin.class);
                else
                    openParkings();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.carlist);

        ((Button) findViewById(R.id.back)).setOnClickListener(this);
        ((Button) findViewById(R.id.back)).setEnabled(false);

        ((Button) findViewById(R.id.parkings)).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        from = extras.getInt("from", Integer.MIN_VALUE);
        // A "from" of -1 is treated as a reply to callsign 0.
        if (from == -1)
            from = 0;
        ((Button) findViewById(R.id.back)).setEnabled(true);
        ((Button) findViewById(R.id.back)).setText("Следующий");

        if (from == Integer.MIN_VALUE) {
            setTitle("Список стандартный сообщений");
        } else {
            setTitle("Ответ для " + from);
            ((Button) findViewById(R.id.parkings)).setText("Назад");
        }

        populateList();
    }

    public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
        // Messages go to callsign 0 when the window is not in reply mode.
        final int replyTo = (from != Integer.MIN_VALUE) ? from : 0;

        final CodedText item = listItems.get(position);
        AlertDialog.Builder dialog;
        switch (item.code) {
            case 666:
                if(from != Integer.MIN_VALUE) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("from", replyTo);
                    // In reply mode the callsign is passed on so SendMessageWin prefills the
                    // recipient; otherwise it opens with no bundle.
                    showWindow(this, SendMessageWin.class, bundle, false);
                }else showWindow(this, SendMessageWin.class);
                return;

            case 777:
                final Bundle bundle = new Bundle();
                bundle.putInt("from", 0);
                // History always opens with "from" set to 0.
                showWindow(this, MessagesHistoryWin.class, bundle, false);
                return;
            case 444:
                Toast.makeText(getCurrentActivity(),
                        "Дождитесь загрузки и выберите водителя", Toast.LENGTH_SHORT)
                .show();
                // Code 444 breaks out of the switch after the toast and opens StartShiftWin below;
                // every other case returns.
                break;
            case 555:
                dialog = new AlertDialog.Builder(this)
                    .setMessage("Вы уверены в том, что хотите закрыть смену?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The close-shift request is a text packet to recipient -1 with the
                            // fixed text "@8"; it is not added to the history.
                            ConnectionManager.getInstance().sendPacket(
                                    new TextMessagePacket(-1, AppConfig.callId, "@8", 0));
                            Toast.makeText(getApplicationContext(), "Запрос на закрытие смены отправлен", Toast.LENGTH_SHORT).show();
                        }
                    });
                dialog.setNegativeButton("Нет", null)
                    .show();
                return;
            case 667:
                // Switches to the order or parkings window first, then asks for the call.
                openOrderOrParkings();
                callOperatorPhone();
                return;
            case 445:
                openOrderOrParkings();
                callConfirmPhone();
                return;
            default:
                dialog = new AlertDialog.Builder(this);
                int pad = Utils.dpToPxRounded(getCurrentActivity(), 20.0F);
                TextView messageText = new TextView(getCurrentActivity());
                messageText.setText("Послать сообщение \"" + item + "\"?");
                messageText.setPadding(pad, pad, pad, pad);
                messageText.setTextSize(20f);

                dialog.setView(messageText)
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectionManager.getInstance().sendPacket(
                                    new TextMessagePacket(replyTo, AppConfig.callId, (byte) item.code, 0));
                            MessagesHistoryWin.addEntry(new HistoryEntry(item.text, AppConfig.callId, replyTo));
                            Toast.makeText(getCurrentActivity(), "Сообщение \"" + item.text + "\" отправлено.", Toast.LENGTH_SHORT).show();
                            // After sending, top-level mode goes to the order or parkings window,
                            // and reply mode closes this window.
                            if (from == Integer.MIN_VALUE)
                                openOrderOrParkings();
                            else
                                closeWindow();
                        }
                    });
                dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                        .show();
                return;
        }

        // Only code 444 reaches this line.
        showWindow(this, StartShiftWin.class);
    }
}
