/*
 * Shows the server profiles from the content provider in a list, and turns the VPN on or off from
 * a switch. A CursorLoader fills the ServerAdapter. Tapping a row opens an edit/delete menu, and
 * the floating button adds a profile. Turning the switch on goes through VPNService.prepare and
 * then onActivityResult with request code 1, which starts the service if needed and binds to it.
 * Once bound, a callback is registered and state changes are posted to the main thread through
 * mainHandler. onStop unregisters and unbinds, and stops the service unless it reports state 1 or
 * 2.
 */
package cn.melvono.shadowsocks;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread, so every StateUpdateRunnable posted by StateCallback
     * runs on the UI thread, in the order it was posted.
     */
    Handler mainHandler; //主线程的handler
    SettingsStore selection;

    /**
     * Non-null only from onServiceConnected until onStop or onServiceDisconnected clears it, so
     * every use is guarded by a null check.
     */
    VpnServiceInterface vpnControl; //vpn控制者

    TextView statusText;
    SwitchCompat switchButton;
    FloatingActionButton fab;
    ServerAdapter adapter;
    private final View.OnClickListener fabClickListener = new AddProfileClickListener(this);
    private final ServerAdapter.ItemSelectListener itemClickListener = new ServerAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int i) {
            ServerProfile profile = adapter.getProfileAt(i);
            // LinkedHashMap keeps insertion order, so the items array lists edit then delete in
            // the same order the runnables were put in.
            LinkedHashMap<String, Runnable> itemMap = new LinkedHashMap<>();
            itemMap.put(getString(R.string.menu_edit), new ProfileDialogRunnable(MainActivity.this, profile));
            itemMap.put(getString(R.string.menu_delete), new DeleteProfileRunnable(MainActivity.this, profile));
            String[] items = itemMap.keySet().toArray(new String[0]);
            new AlertDialog.Builder(MainActivity.this)
                    .setItems(items, new ProfileMenuClickListener(MainActivity.this, itemMap, items))
                    .show();
        }
    };

    /**
     * Only loader id 0 exists, started in onCreate. Any other id gets no loader.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == 0) {
                // Null projection, selection and sort order ask the provider for every column of
                // every profile row.
                return new CursorLoader(MainActivity.this, ServerProfile.CONTENT_URI, null, null, null, null);
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == 0) {
                adapter.setCursor(data);
                // force select
                int profile_id = selection.getProfileId();
                // After each reload the saved selection is checked against the new rows. For
                // example, if profile 7 was selected and then deleted, findPosition(7) is negative
                // and the selection falls back to 0.
                if (adapter.findPosition(profile_id) < 0) {
                    selection.setProfileId(0);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == 0) {
                // The old cursor is dropped from the adapter because the loader is about to
                // release it.
                adapter.setCursor(null);
            }
        }

    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection only reacts to VPNService, because the same ServiceConnection object
            // is used for every bindService call here.
            if (className.getClassName().equals(VPNService.class.getName())) {
                vpnControl = VpnServiceInterface.VpnServiceStub.asInterface(service);
                try {
                    // The callback is registered under the key "MainActivity", the same key onStop
                    // unregisters with. The current state is then pushed through it at once, so
                    // the switch and status text match the service without waiting for a change.
                    vpnControl.registerCallback("MainActivity", vpnCallback);  // 设置回调接口
                    vpnCallback.onStateChanged(vpnControl.getState());
                } catch (RemoteException e) {
                    // If the remote call fails, vpnControl stays set but the UI is not synced.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(VPNService.class.getName())) {
                vpnControl = null;
            }
        }
    };

    /**
     * 打开或断开vpn的开关.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // When bound to a running service, only state 4 applies the selected profile
                // through startVpn. Any other state returns without a restart. A RemoteException
                // falls through to a full stop and start.
                if (isVpnRunning() && vpnControl != null) {
                    try {
                        if (vpnControl.getState() == 4) {
                            int profile_id = selection.getProfileId();
                            vpnControl.startVpn(profile_id);
                        }
                        return;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the service runs but is not bound, or when a remote call failed.
                // The service is stopped before a fresh start.
                if (isVpnRunning()) {
                    stopVpn();
                }
                // Proxy the VPN startup through Intent
                Intent intent = VPNService.prepare(MainActivity.this);  // 向系统获取开启vpn的intent, 由系统负责创建vpn.
                // A null intent means no consent screen is needed, so onActivityResult is called
                // directly with RESULT_OK and both paths end in the same start-and-bind code.
                if (intent != null) {
                    startActivityForResult(intent, 1);  //返回后执行 onActivityResult 方法
                } else {
                    onActivityResult(1, RESULT_OK, null);
                }
            } else {
                // 断开vpn
                if (isVpnRunning()) {
                    // Only state 2 triggers a remote stopVpn, and any other state leaves the
                    // service alone. Without a binding, or after a RemoteException, the service is
                    // stopped outright.
                    if (vpnControl != null) {
                        try {
                            if (vpnControl.getState() == 2) {
                                vpnControl.stopVpn();
                            }
                            return;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    stopVpn();
                }
            }
        }
    };

    /**
     * Receives state changes from the VPN service and posts them to the main thread.
     */
    private final VpnServiceCallback.CallbackStub vpnCallback = new StateCallback();

    /**
     * Its activity field holds the enclosing MainActivity. onStateChanged hands this callback and
     * the state to StateUpdateRunnable.
     */
    final class StateCallback extends VpnServiceCallback.CallbackStub {
        final MainActivity activity = MainActivity.this;

        @Override
        public void onStateChanged(final int state) {
            // Posting rather than updating directly keeps view changes on the main thread whatever
            // thread the service calls from.
            mainHandler.post(new StateUpdateRunnable(this, state));
        }
    }

    /**
     * @return true 如果VPNService正在运行
     */
    private boolean isVpnRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager == null) return false;
        // The service counts as running if any running service's class name equals VPNService's.
        // Integer.MAX_VALUE removes the limit on how many entries are returned.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VPNService.class.getName().equals(serviceInfo.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * 关闭系统vpn
     */
    private void stopVpn() {
        stopService(new Intent(this, VPNService.class));
        // onResume makes the same call whenever the service is found not running.
        ProcessKiller.killStaleProcesses();
    }


    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request code 1 is the one the switch listener uses, both for the system consent screen
        // and for its direct call.
        if (request == 1) {
            if (result == RESULT_OK) {
                Intent intent = new Intent(this, VPNService.class);
                // startService is only called when the service is not already running. The bind
                // passes flags 0, which does not create the service, so it must already be running
                // or started here first.
                if (!isVpnRunning()) {
                    startService(intent);
                }
                bindService(intent, serviceConnection, 0);  //绑定
            } else {
                // The Snackbar is anchored to the floating button.
                Snackbar.make(fab, R.string.vpn_start_failed, Snackbar.LENGTH_LONG).show();  //启动失败通知
            }
        } else {
            super.onActivityResult(request, result, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainHandler = new Handler();
        selection = new SettingsStore(this);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setup appbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes the app bar's outline on API 21 and later, so it casts no elevation shadow.
            findViewById(R.id.appbar).setOutlineProvider(null);
        }

        // setup floatingActionButton
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);
        // The ripple is solid white on API 21 and later, and translucent white on older versions.
        fab.setRippleColor(Color.parseColor( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "#FFFFFF" : "#50FFFFFF"));

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServerAdapter(this, itemClickListener); //在recyclerView中设置Item点击监听器
        list.setAdapter(adapter);

        statusText = findViewById(R.id.connect_status);  //服务状态栏
        statusText.setText(R.string.disconnect);
        switchButton = findViewById(R.id.connect_switch);  //监听开关
        switchButton.setOnCheckedChangeListener(checkedListener);
        // Results arrive in loaderCallbacks.onLoadFinished, which also checks the saved selection.
        getLoaderManager().initLoader(0, null, loaderCallbacks);  //加载服务器列表
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding goes through onServiceConnected, which registers the callback again and
        // refreshes the state display after the activity returns.
        if (isVpnRunning()) {
            bindService(new Intent(this, VPNService.class), serviceConnection, 0);
        } else {
            ProcessKiller.killStaleProcesses();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is stopped if it is running with a state other than 1 or 2, or if its state
        // can't be read, or if it is running with no binding. For example, state 3 gives stopped =
        // true.
        boolean stopped = false;
        if (isVpnRunning()) {
            if (vpnControl != null) {
                try {
                    int state = vpnControl.getState();
                    if (state == 1 || state == 2) {
                        // keep the service running
                    } else {
                        stopped = true;
                    }
                } catch (RemoteException e) {
                    stopped = true;
                    e.printStackTrace();
                }
            } else {
                stopped = true;
            }
        }
        if (vpnControl != null) {
            try {
                // Unregistering comes before unbinding, because the binder can no longer be used
                // after unbindService.
                vpnControl.unregisterCallback("MainActivity");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(serviceConnection);
            vpnControl = null;
        }
        // The service is stopped only after the callback and binding are released.
        if (stopped) {
            stopVpn();
        }
    }
}
