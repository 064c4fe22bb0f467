/*
 * Builds the PL2303 library from the system USB manager with this app's permission action, then
 * uses a single TextView as the whole screen. Each resume overwrites the text with the count that
 * PL2303Enumerate returns, and each library message broadcast overwrites it with the detached
 * slot. The receiver reads the library field, so it is registered only after the library exists
 * and unregistered before the library is released.
 */
package com.meldaren.pluartmultisimpletest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.TextView;

import tw.com.meldaren.pl2303multilib.PL2303MultiLib;

/**
 * The app's start: creates the library, opens the attached PL2303 devices on resume, shows the
 * slot index that a detach reports, and releases the library when it ends.
 */
public class MainActivity extends Activity {
    
    /**
     * Passed to the library, which opens a device when a permission answer arrives under this
     * action.
     */
    private static final String ACTION_USB_PERMISSION = "com.meldaren.pluartmultisimpletest.USB_PERMISSION";
    
    PL2303MultiLib library = null;
    private TextView status = null;
    
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            status.setText( "PL2303 device " + intent.getStringExtra( library.PLUART_DETACHED ) + " detached" );
        }
    };
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        status = new TextView( this );
        setContentView( status );
        library = new PL2303MultiLib( (UsbManager) getSystemService( Context.USB_SERVICE ), this, ACTION_USB_PERMISSION );
        registerReceiver( messageReceiver, new IntentFilter( library.PLUART_MESSAGE ) );
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after every pause as well as after start, so the count on screen always comes from
        // the latest enumeration.
        status.setText( "Opening " + library.PL2303Enumerate() + " PL2303 device(s)" );
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver( messageReceiver );
        library.PL2303Release();
        super.onDestroy();
    }
}
