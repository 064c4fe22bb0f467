/*
 * Starts MainActivity through AppHost with two HXD chips and checks the opening count on screen
 * and in the library. It then detaches one chip and expects the screen to name the slot that chip
 * held.
 */
package com.meldaren.pluartmultisimpletest;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.meldaren.pl2303multilib.stub.PL2303Chip;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
    
    @Test
    public void startShowsTheDevicesOpenedAndTheIndexOfADetach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PL2303Chip first = PL2303Chip.hxd();
        PL2303Chip second = PL2303Chip.hxd();
        ActivityController<MainActivity> controller = AppHost.start( app, first, second );
        assertEquals( "Opening 2 PL2303 device(s)", AppHost.screen( controller ).toString() );
        assertEquals( 2, controller.get().library.PL2303getProlificUSBDeviceCount() );
        
        // Slots are filled in no fixed order, so the expected index is read back: "0" if slot 0
        // holds the second chip, otherwise "1".
        String index = controller.get().library.PL2303getDevicePathByIndex( 0 )
                .equals( second.device().getDeviceName() ) ? "0" : "1";
        AppHost.detach( app, second );
        assertEquals( "PL2303 device " + index + " detached", AppHost.screen( controller ).toString() );
        controller.pause().stop().destroy();
    }
}
