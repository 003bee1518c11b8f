/*
 * Runs an echo test over five USB ports and reports pass or fail. The USBHost singleton is
 * prepared in a fixed order (manager, enumerate, find interface, open, assign endpoint) on create
 * and again at each start. ThrSend sends a one-byte buffer to each port in turn and polls for its
 * echo. It posts the port number to sendtextHandler and receivetextHandler, which raise both the
 * shown numbers and the per-port count fields on the UI thread. After a full run, resultHandler
 * compares sends with receives for each port. The finish and sleep fields carry stop requests and
 * the timeout from the UI thread to the worker.
 */
package com.talderia.fdmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fmsys.R;
import com.talderia.mcframe.lib.USBHost;

public class TestActivity extends Activity {
    private Button buttonstarttest,buttonclear,buttonstop;
    private EditText etsleep;
    private TextView tvsendCom1,tvreceiveCom1;
    private TextView tvsendCom2,tvreceiveCom2;
    private TextView tvsendCom3,tvreceiveCom3;
    private TextView tvsendCom4,tvreceiveCom4;
    private TextView tvsendCom5,tvreceiveCom5;

    /**
     * Set by stop, clear or a new start on the UI thread and polled by ThrSend, hence volatile.
     */
    private volatile boolean finish = false;
    /**
     * In milliseconds. It is written on the UI thread at start and read by ThrSend both as the
     * echo timeout and as the pause after each round.
     */
    private volatile int sleep = 50;
    private Thread thread;
    private int sleeptime = 5;

    /**
     * Per-port send and receive counts. They are changed only by UI-thread code, the handlers
     * during a run and the start button before it, and resultHandler compares each pair.
     */
    private int com1s = 0;
    private int com2s = 0;
    private int com3s = 0;
    private int com4s = 0;
    private int com5s = 0;
    private int com1r = 0;
    private int com2r = 0;
    private int com3r = 0;
    private int com4r = 0;
    private int com5r = 0;

    /**
     * Used only by ThrSend: the time of the latest send and of the latest poll, whose gap is
     * checked against sleep.
     */
    private long sendTime;
    private long waitTime;

    /**
     * The single byte sent to every port in each round.
     */
    byte[] buffer = {0x01};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleColor(android.graphics.Color.BLACK);
        this.setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_test);

        USBHost.Instance().myUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        USBHost.Instance().enumerateDevice();
        USBHost.Instance().findInterface();
        USBHost.Instance().openDevice();
        USBHost.Instance().assignEndpoint();

        buttonstarttest = (Button)findViewById(R.id.buttonstarttest);
        buttonclear = (Button)findViewById(R.id.buttonclear);
        buttonstop = (Button)findViewById(R.id.buttonstop);
        tvsendCom1 = (TextView)findViewById(R.id.editTextsendcom1);
        tvreceiveCom1 = (TextView)findViewById(R.id.editTextreceivecom1);
        tvsendCom2 = (TextView)findViewById(R.id.editTextsendcom2);
        tvreceiveCom2 = (TextView)findViewById(R.id.editTextreceivecom2);
        tvsendCom3 = (TextView)findViewById(R.id.editTextsendcom3);
        tvreceiveCom3 = (TextView)findViewById(R.id.editTextreceivecom3);
        tvsendCom4 = (TextView)findViewById(R.id.editTextsendcom4);
        tvreceiveCom4 = (TextView)findViewById(R.id.editTextreceivecom4);
        tvsendCom5 = (TextView)findViewById(R.id.editTextsendcom5);
        tvreceiveCom5 = (TextView)findViewById(R.id.editTextreceivecom5);
        etsleep = (EditText)findViewById(R.id.editTextsleep);

        etsleep.setText("50");
        tvsendCom1.setText("0");
        tvreceiveCom1.setText("0");
        tvsendCom2.setText("0");
        tvreceiveCom2.setText("0");
        tvsendCom3.setText("0");
        tvreceiveCom3.setText("0");
        tvsendCom4.setText("0");
        tvreceiveCom4.setText("0");
        tvsendCom5.setText("0");
        tvreceiveCom5.setText("0");

        buttonstarttest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A run still going is left to finish; start does nothing meanwhile.
                if (thread != null && thread.isAlive())
                    return;
                // Counts and displays are zeroed before the new thread starts, so the result
                // covers only this run.
                com1r = 0;
                com1s = 0;
                com2r = 0;
                com2s = 0;
                com3r = 0;
                com3s = 0;
                com4r = 0;
                com4s = 0;
                com5r = 0;
                com5s = 0;

                tvsendCom1.setText("0");
                tvreceiveCom1.setText("0");
                tvsendCom2.setText("0");
                tvreceiveCom2.setText("0");
                tvsendCom3.setText("0");
                tvreceiveCom3.setText("0");
                tvsendCom4.setText("0");
                tvreceiveCom4.setText("0");
                tvsendCom5.setText("0");
                tvreceiveCom5.setText("0");

                finish = false;
                // The timeout is read once per run; text that is not a number keeps 50 ms.
                try {
                    sleep = Integer.parseInt(etsleep.getText().toString());
                } catch (NumberFormatException e) {
                    sleep = 50;
                }

                // The same USB setup as in onCreate is repeated before every run.
                USBHost.Instance().myUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
                USBHost.Instance().enumerateDevice();
                USBHost.Instance().findInterface();
                USBHost.Instance().openDevice();
                USBHost.Instance().assignEndpoint();

                thread = new ThrSend();
                thread.start();
            }
        });

        buttonclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroes only the shown numbers and stops any run. The count fields keep their
                // values until the next start resets them.
                finish = true;
                tvsendCom1.setText("0");
                tvreceiveCom1.setText("0");
                tvsendCom2.setText("0");
                tvreceiveCom2.setText("0");
                tvsendCom3.setText("0");
                tvreceiveCom3.setText("0");
                tvsendCom4.setText("0");
                tvreceiveCom4.setText("0");
                tvsendCom5.setText("0");
                tvreceiveCom5.setText("0");
            }
        });

        buttonstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ThrSend checks finish only before each send and between rounds, so a port
                // already waiting for its echo still waits out the timeout first.
                finish = true;
            }
        });
    }

    private Handler sendtextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The shown number is parsed from the view and raised by one, while com1s keeps
                // the count that resultHandler compares. A message for a port outside 1 to 5
                // changes nothing.
                tvsendCom1.setText(""+(Integer.parseInt(tvsendCom1.getText().toString()) + 1));
                com1s++;
            }
            else if (msg.what == 2) {
                tvsendCom2.setText(""+(Integer.parseInt(tvsendCom2.getText().toString()) + 1));
                com2s++;
            }
            else if (msg.what == 3) {
                tvsendCom3.setText(""+(Integer.parseInt(tvsendCom3.getText().toString()) + 1));
                com3s++;
            }
            else if (msg.what == 4) {
                tvsendCom4.setText(""+(Integer.parseInt(tvsendCom4.getText().toString()) + 1));
                com4s++;
            }
            else if (msg.what == 5) {
                tvsendCom5.setText(""+(Integer.parseInt(tvsendCom5.getText().toString()) + 1));
                com5s++;
            }
        }
    };

    private Handler receivetextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Mirrors sendtextHandler, but counts echoes.
                tvreceiveCom1.setText(""+(Integer.parseInt(tvreceiveCom1.getText().toString()) + 1));
                com1r++;
            }
            else if (msg.what == 2) {
                tvreceiveCom2.setText(""+(Integer.parseInt(tvreceiveCom2.getText().toString()) + 1));
                com2r++;
            }
            else if (msg.what == 3) {
                tvreceiveCom3.setText(""+(Integer.parseInt(tvreceiveCom3.getText().toString()) + 1));
                com3r++;
            }
            else if (msg.what == 4) {
                tvreceiveCom4.setText(""+(Integer.parseInt(tvreceiveCom4.getText().toString()) + 1));
                com4r++;
            }
            else if (msg.what == 5) {
                tvreceiveCom5.setText(""+(Integer.parseInt(tvreceiveCom5.getText().toString()) + 1));
                com5r++;
            }
        }
    };

    /**
     * All three handlers are created on the UI thread and share its message queue. The result
     * message, which ThrSend posts last, is therefore handled after every count message from that
     * run.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The run passes only when every port has as many echoes as sends, for example 3 and 3
            // on all five. A single timeout, such as port 4 with 3 sent and 2 received, shows the
            // fail message.
            if ((com1s == com1r) && (com2s == com2r) && (com3s == com3r) && (com4s == com4r) && (com5s == com5r)) {
                AlertDialog alertDialog = new AlertDialog.Builder(TestActivity.this).setTitle("提示").setMessage("测试合格！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .create();
                alertDialog.show();
            }
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(TestActivity.this).setTitle("提示").setMessage("测试不合格!")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    };

    private class ThrSend extends Thread {
        @Override
        public void run() {
            // Three rounds over ports 1 to 5 make 15 sends in all. Each send is counted before the
            // loop waits for that port's echo, so the ports are tested one at a time and never
            // overlap. Stop ends the run before the next send, with no result.
            for (int j = 0; j < 3 && !finish; j++) {
                for (int i = 1; i <= 5 && !finish; i++) {
                    // Sends the buffer to port i, then tells the UI thread to count the send.
                    USBHost.Instance().SendQueue(buffer, i);
                    sendtextHandler.sendEmptyMessage(i);
                    sendTime = System.currentTimeMillis();
                    waitTime = System.currentTimeMillis();
                    // wait for the echo until the configured timeout runs out
                    while (true) {
                        // A return of exactly 64 from ReadTest counts as the echo for port i; any
                        // other value keeps polling without a pause.
                        if (USBHost.Instance().ReadTest() == 64) {
                            receivetextHandler.sendEmptyMessage(i);
                            break;
                        }
                        waitTime = System.currentTimeMillis();
                        // The value read from etsleep at start is in milliseconds and used both as
                        // the echo timeout and as the pause between rounds.
                        if (waitTime - sendTime > sleep)  {
                            break;
                        }
                    }
                }
                try {
                    // The pause also follows the last round, so a full run includes three pauses
                    // besides the echo waits.
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Clear also sets finish, so it too suppresses the result dialog.
            if (!finish)
                resultHandler.sendEmptyMessage(0);
        }

    }
}
