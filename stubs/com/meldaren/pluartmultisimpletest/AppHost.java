/*
 * Stand-in for the Android system that starts the app: under Robolectric it plugs in two PL2303
 * chip stand-ins with permission, starts MainActivity and prints what it shows, then detaches one
 * chip as the system would and prints what it shows then. The README's start command runs it.
 */
package com.meldaren.pluartmultisimpletest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.meldaren.pl2303multilib.stub.PL2303Chip;

@RunWith( RobolectricTestRunner.class )
public class AppHost {
    
    /** Starts the app with the chips plugged in and waits until the library holds them all. */
    static ActivityController<MainActivity> start( Application app, PL2303Chip... chips ) throws InterruptedException {
        for ( int i = 0; i < chips.length; ++i )
            chips[i].plugIn( app, 0x2303, "PL" + i, true );
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        long end = System.currentTimeMillis() + 5000;
        while ( controller.get().library.PL2303getProlificUSBDeviceCount() < chips.length
                && System.currentTimeMillis() < end )
            Thread.sleep( 10 );
        return controller;
    }
    
    /** Pulls the chip out, as the system reports it, and lets the app handle the broadcasts. */
    static void detach( Application app, PL2303Chip chip ) {
        chip.detach( app );
        shadowOf( Looper.getMainLooper() ).idle();
    }
    
    /** The text that the activity shows. */
    static CharSequence screen( ActivityController<MainActivity> controller ) {
        ViewGroup content = controller.get().findViewById( android.R.id.content );
        return ( (TextView) content.getChildAt( 0 ) ).getText();
    }
    
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PL2303Chip first = PL2303Chip.hxd();
        PL2303Chip second = PL2303Chip.type6();
        ActivityController<MainActivity> controller = start( app, first, second );
        System.out.println( "Screen after start:  " + screen( controller ) );
        detach( app, second );
        System.out.println( "Screen after detach: " + screen( controller ) );
        controller.pause().stop().destroy();
    }
}
