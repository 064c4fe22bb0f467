/*
 * Stand-in for the Prolific PL2303 USB-serial chip, a device that cannot be had here. It is no
 * real chip: it keeps the registers, line coding and control lines that the host writes, answers
 * register reads, and carries the serial line's bytes both ways. ShadowPL2303Connection hands it
 * the transfers of each UsbDeviceConnection opened on its device.
 */
package tw.com.meldaren.pl2303multilib.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PL2303Chip {
    
    private static final Map<String, PL2303Chip> plugged = new ConcurrentHashMap<String, PL2303Chip>();
    private static int deviceCount = 0;
    
    private final int bcdDevice;
    /** The byte read at 0x83 for each selector written to register 4. */
    private final Map<Integer, Integer> identity = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    private final byte[] lineCoding = new byte[7];
    private int controlLines = 0;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> received = new ArrayDeque<Byte>();
    private boolean open = false;
    private boolean pulled = false;
    private String serial = null;
    private UsbDevice device = null;
    
    private PL2303Chip( int bcdDevice ) {
        this.bcdDevice = bcdDevice;
    }
    
    /** A PL2303HXD: selectors 0 and 1 read 0x7b and 0x06, bcdDevice 4.00. It opens as type 4. */
    public static PL2303Chip hxd() {
        PL2303Chip chip = new PL2303Chip( 0x0400 );
        chip.identity.put( 0, 0x7b );
        chip.identity.put( 1, 0x06 );
        return chip;
    }
    
    /** bcdDevice 5.00 with the bits 0x94 set in register 0x14 (read at 0x94). It opens as type 6. */
    public static PL2303Chip type6() {
        PL2303Chip chip = new PL2303Chip( 0x0500 );
        chip.registers.put( 0x14, 0x9c );
        return chip;
    }
    
    /** bcdDevice 3.00 whose selectors 0xfa and 0xfb read 1 and 4: it is detected as type 2. */
    public static PL2303Chip type2() {
        PL2303Chip chip = new PL2303Chip( 0x0300 );
        chip.identity.put( 0xfa, 1 );
        chip.identity.put( 0xfb, 4 );
        return chip;
    }
    
    static PL2303Chip of( UsbDevice device ) {
        return plugged.get( device.getDeviceName() );
    }
    
    /**
     * Builds the chip's UsbDevice (VID 067B, a vendor-specific interface with interrupt IN, bulk
     * OUT and bulk IN endpoints) and plugs it into the UsbManager, with or without permission.
     */
    public UsbDevice plugIn( Context context, int productId, final String serial, boolean permission ) {
        UsbInterface iface = new UsbInterface( 0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0 );
        iface.setEndpoints( new UsbEndpoint[] {
                new UsbEndpoint( 0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1 ),
                new UsbEndpoint( 0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0 ),
                new UsbEndpoint( 0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0 ) } );
        UsbConfiguration configuration = new UsbConfiguration( 1, null, 0x80, 50 );
        configuration.setInterfaces( new UsbInterface[] { iface } );
        String name;
        synchronized ( plugged ) {
            name = String.format( "/dev/bus/usb/001/%03d", ++deviceCount );
        }
        this.serial = serial;
        device = new UsbDevice.Builder( name, 0x067b, productId, 0, 0, 0, "Prolific", "USB-Serial",
                String.format( "%x.%02x", bcdDevice >> 8, bcdDevice & 0xff ),
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false )
                .build( new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial( String packageName ) {
                        return serial;
                    }
                } );
        plugged.put( name, this );
        shadowOf( manager( context ) ).addOrUpdateUsbDevice( device, permission );
        return device;
    }
    
    /** Pulls the chip out as the system reports it: gone from the manager, and the detach broadcast. */
    public void detach( Context context ) {
        pull();
        shadowOf( manager( context ) ).removeUsbDevice( device );
        context.sendBroadcast( new Intent( UsbManager.ACTION_USB_DEVICE_DETACHED )
                .putExtra( UsbManager.EXTRA_DEVICE, device ) );
    }
    
    private static UsbManager manager( Context context ) {
        return (UsbManager) context.getSystemService( Context.USB_SERVICE );
    }
    
    /** From now on every transfer fails. */
    public synchronized void pull() {
        pulled = true;
        notifyAll();
    }
    
    public UsbDevice device() {
        return device;
    }
    
    public synchronized boolean isOpen() {
        return open;
    }
    
    public synchronized int register( int register ) {
        Integer value = registers.get( register );
        return value == null ? 0 : value;
    }
    
    public synchronized void setRegister( int register, int value ) {
        registers.put( register, value );
    }
    
    public synchronized byte[] lineCoding() {
        return lineCoding.clone();
    }
    
    public synchronized int controlLines() {
        return controlLines;
    }
    
    /** The other end of the serial line sends these bytes to the host. */
    public synchronized void send( byte... bytes ) {
        for ( byte b : bytes )
            received.add( b );
        notifyAll();
    }
    
    /** Takes what the host has sent on the line so far. */
    public synchronized byte[] takeSent() {
        byte[] bytes = sent.toByteArray();
        sent.reset();
        return bytes;
    }
    
    synchronized boolean claim() {
        open = ! pulled;
        return open;
    }
    
    synchronized void close() {
        open = false;
        notifyAll();
    }
    
    synchronized byte[] descriptor() {
        return new byte[] { 18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x7b, 0x06,
                (byte) device.getProductId(), (byte) ( device.getProductId() >> 8 ),
                (byte) bcdDevice, (byte) ( bcdDevice >> 8 ), 1, 2, 3, 1 };
    }
    
    synchronized String serial() {
        return serial;
    }
    
    /** Vendor register access and the CDC line requests; anything else stalls (-1). */
    synchronized int control( int requestType, int request, int value, int index, byte[] buffer, int length ) {
        if ( pulled || ! open )
            return -1;
        if ( requestType == 0x40 && request == 0x01 ) {
            registers.put( value, index );
            return 0;
        }
        if ( requestType == 0xC0 && request == 0x01 && length >= 1 && value >= 0x80 ) {
            Integer identityByte = identity.get( register( 4 ) );
            buffer[0] = (byte) ( value != 0x83 ? register( value - 0x80 )
                    : identityByte == null ? 0 : identityByte );
            return 1;
        }
        if ( requestType == 0xA1 && request == 0x21 && length >= 7 ) {
            System.arraycopy( lineCoding, 0, buffer, 0, 7 );
            return 7;
        }
        if ( requestType == 0x21 && request == 0x20 && length >= 7 ) {
            System.arraycopy( buffer, 0, lineCoding, 0, 7 );
            return 7;
        }
        if ( requestType == 0x21 && request == 0x22 ) {
            controlLines = value & 0x03;
            return 0;
        }
        if ( requestType == 0x21 && request == 0x23 )
            return 0;
        return -1;
    }
    
    /** Bulk OUT goes onto the line; bulk IN waits up to timeoutMs (0: no limit) for received bytes. */
    synchronized int bulk( UsbEndpoint endpoint, byte[] buffer, int length, int timeoutMs ) {
        if ( endpoint.getDirection() == UsbConstants.USB_DIR_OUT ) {
            if ( pulled || ! open )
                return -1;
            sent.write( buffer, 0, length );
            return length;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        while ( received.isEmpty() && open && ! pulled ) {
            long left = end - System.currentTimeMillis();
            if ( timeoutMs > 0 && left <= 0 )
                return 0;
            try {
                wait( timeoutMs > 0 ? left : 0 );
            }
            catch ( InterruptedException e ) {
                return -1;
            }
        }
        if ( pulled || ! open )
            return -1;
        int count = 0;
        while ( count < length && ! received.isEmpty() )
            buffer[count++] = received.poll();
        return count;
    }
}
