/*
 * Stand-in for the USB link to a PL2303 chip: a Robolectric shadow of UsbDeviceConnection, named
 * in robolectric.properties, that hands each call the library makes to the PL2303Chip stand-in
 * plugged in as the connection's device.
 */
package tw.com.meldaren.pl2303multilib.stub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements( UsbDeviceConnection.class )
public class ShadowPL2303Connection {
    
    @RealObject
    private UsbDeviceConnection realConnection;
    
    private PL2303Chip chip() {
        return PL2303Chip.of( (UsbDevice) ReflectionHelpers.getField( realConnection, "mDevice" ) );
    }
    
    @Implementation
    protected boolean claimInterface( UsbInterface intf, boolean force ) {
        return chip().claim();
    }
    
    @Implementation
    protected boolean releaseInterface( UsbInterface intf ) {
        // Always true here, unlike Android, where releasing an interface can fail.
        return true;
    }
    
    @Implementation
    protected void close() {
        chip().close();
    }
    
    @Implementation
    protected byte[] getRawDescriptors() {
        return chip().descriptor();
    }
    
    @Implementation
    protected String getSerial() {
        return chip().serial();
    }
    
    @Implementation
    protected int controlTransfer( int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout ) {
        // The timeout is ignored in this stub, unlike Android, which ends a control transfer after
        // that many milliseconds.
        return chip().control( requestType, request, value, index, buffer, length );
    }
    
    @Implementation
    protected int bulkTransfer( UsbEndpoint endpoint, byte[] buffer, int length, int timeout ) {
        return chip().bulk( endpoint, buffer, length, timeout );
    }
}
