package com.brilarex.haserver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilarex.haserver.abstracts.ExLabel;
import com.brilarex.haserver.abstracts.ExTitle;
import com.brilarex.haserver.utils.DatabaseManager;
import com.brilarex.haserver.utils.Fun;
import com.brilarex.haserver.utils.Theme;

/**
 * Status window of the gateway: starts and binds HAService, shows its id, name and state, and
 * stops or starts it with the power button.
 */
public class Main extends Activity {

    public interface UiListener {
        void onUpdate(int code, String msg);
    }

    public static Typeface iconFont = null;
    public static Typeface defaultFont = null;

    private static final String[] STATE_TEXT = {"Starting", "Devices loaded", "Connecting to server",
            "Server connection failed", "Stopped", "Connected", "App version expired"};

    private HAService service = null;
    private boolean isBound = false;
    private int lastState = -1;
    private Handler handler;
    private ExTitle title;
    private ExLabel lb_id, lb_name, lb_state, lb_qr, lb_info;

    private UiListener uiListener = new UiListener() {
        @Override
        public void onUpdate(final int code, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 1) {
                        lb_qr.setText("QR: " + msg);
                    } else if (code == 2) {
                        showGateway();
                    } else if (code == 3) {
                        lb_info.setText(msg);
                    } else if (code == 4) {
                        lb_info.setText("License expired");
                    }
                }
            });
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((HAService.LocalBinder) binder).getService();
            service.setUiListener(uiListener);
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultFont = Typeface.DEFAULT;
        handler = new Handler();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new ExTitle(this, getString(R.string.app_name), ExTitle.BTN_POWER, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePower();
            }
        }, 0, null);
        layout.addView(title);
        lb_id = new ExLabel(this, "");
        lb_name = new ExLabel(this, "");
        lb_state = new ExLabel(this, "");
        lb_qr = new ExLabel(this, "");
        lb_info = new ExLabel(this, "");
        layout.addView(lb_id);
        layout.addView(lb_name);
        layout.addView(lb_state);
        layout.addView(lb_qr);
        layout.addView(lb_info);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Theme.contentBgColor);
        scrollView.addView(layout);
        setContentView(scrollView);

        showGateway();
        startHAService();
        handler.post(refresh);
    }

    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showState();
            handler.postDelayed(this, 1000);
        }
    };

    private void showGateway() {
        DatabaseManager db = new DatabaseManager(this);
        String name = db.getName();
        db.close();
        lb_id.setText("Gateway ID: " + Fun.getSsid(this));
        lb_name.setText("Name: " + name);
    }

    private void showState() {
        if (service == null) {
            lb_state.setText("Service: " + STATE_TEXT[4]);
            lb_state.setOn(false);
            return;
        }
        int state = service.isStopByLicenseExpired ? 4 : service.getHAServiceState();
        if (state != lastState) {
            lastState = state;
            showGateway();
        }
        lb_state.setOn(state == 5);
        if (state == 6) {
            lb_state.setText(Html.fromHtml("Service: " + STATE_TEXT[6] + service.expire_url));
        } else {
            lb_state.setText("Service: " + (state >= 0 && state < STATE_TEXT.length ? STATE_TEXT[state] : "" + state));
        }
    }

    private void startHAService() {
        Intent intent = new Intent(this, HAService.class);
        startService(intent);
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void togglePower() {
        if (service != null) {
            service.isStopByManual = true;
            service.setUiListener(null);
            if (isBound) {
                unbindService(connection);
                isBound = false;
            }
            service = null;
            stopService(new Intent(this, HAService.class));
        } else {
            startHAService();
        }
        showState();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        if (service != null) {
            service.setUiListener(null);
        }
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        super.onDestroy();
    }
}
