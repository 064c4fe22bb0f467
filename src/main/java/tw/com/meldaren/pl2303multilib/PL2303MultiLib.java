/*
 * Drives up to four USB serial adapters through the Android USB host API, one per slot index from
 * 0 to 3. PL2303Enumerate matches attached devices against a VID:PID list, asks for permission
 * where needed, and opens each permitted device on a new thread into the first free slot.
 * detachReceiver handles later permission grants, and on a detach it frees that device's slot. An
 * open call then detects the chip type through vendor register reads and writes, initializes the
 * chip and sends CDC line coding through setLine. Reads come either straight from the bulk IN
 * endpoint or from a per-slot queue that a ReaderThread fills, chosen per slot by queueEnabled and
 * shared by the caller, open threads and reader threads. Callers enumerate, wait until a slot
 * reports connected, open it, then read, write or set lines, and finish with
 * PL2303CloseDeviceByIndex or PL2303Release.
 */
package tw.com.meldaren.pl2303multilib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PL2303MultiLib {
    
    /**
     * Per-slot receive state. It holds a bounded queue of received bytes and the lock that
     * ReaderThread.run and PL2303Read both take around the queue. It also holds the reader thread
     * for the slot and the started flag that startReader and stopReader keep. releaseSlot swaps in
     * a fresh ReadBuffer after stopping a started reader, so a later reader begins with an empty
     * queue.
     */
    class ReadBuffer {
        public ArrayBlockingQueue<Integer>  queue   = null;
        public Object							lock = null;
        public ReaderThread						reader = null;
        public boolean							started = false;
        
        public ReadBuffer() {
            // Capacity is MAX_BUFFER_SIZE (4096) bytes, each stored as one Integer. The fairness
            // flag only orders blocked threads, and the code uses only the non-blocking offer,
            // poll, size and clear calls.
            queue = new ArrayBlockingQueue<Integer>( MAX_BUFFER_SIZE, true );
            lock  = new Object();
            reader = null;
            started = false;
        }
    }
    
    /**
     * Background loop for one slot. It pulls bulk IN transfers through readBulk and moves the
     * bytes into the slot's ReadBuffer queue, acting on XON/XOFF bytes when the slot uses that
     * flow control. It pauses delayMs between reads. A thread object can be started only once, so
     * startReader starts it, stopReader ends it and drops the reference, and openSlot builds a new
     * one for the next open.
     */
    class ReaderThread extends Thread {
        private boolean	accepted        = true;
        private volatile boolean stopRequested = false;
        /**
         * Atomic because setReaderDelay writes it from the caller's thread while run reads it
         * every loop. It stays at 500 ms until a setLine call runs while this reader exists.
         */
        private AtomicInteger delayMs   = new AtomicInteger( 500 );
        private UsbDeviceInfo	device  = null;
        private ReadBuffer	buffer      = null;
        /**
         * Slot index that run passes to PL2303IsDeviceConnectedByIndex; queued and bytesRead are
         * scratch values for the current loop pass.
         */
        private int index               = 0;
        private int queued              = 0;
        private int bytesRead           = 0;
        
        /**
         * Clears the queue at once, so bytes left by an earlier reader of this slot are dropped.
         * If the slot is not connected, device and buffer keep their null defaults.
         */
        public ReaderThread( int ix, ReadBuffer readBuffer ) {
            stopRequested   = false;
            readBuffer.queue.clear();
            
            if ( PL2303IsDeviceConnectedByIndex( ix ) ) {
                this.device  = devices[ix];
                this.index   = ix;
                this.buffer  = readBuffer;
            }
        }
        /**
         * Takes effect at the next pause of the loop, with no restart needed.
         */
        public void setDelay( int ms ) {
            delayMs.set( ms );
        }
        /**
         * Sets the stop flag, then spins on isAlive until run returns. That happens only after the
         * current readBulk (up to readTimeout) and the current pause finish, so the caller blocks
         * for about 100 + 25 ms at 9600 baud with the default timeouts. A thread that was never
         * started is not alive, so the spin ends at once. The queue is cleared only after the
         * thread is gone, so no late offer can refill it.
         */
        public void shutdown() {
            stopRequested = true;
            for( ;; ) {
                if ( ! this.isAlive() )
                    break;
            }
            buffer.queue.clear();
        }
        /**
         * Yields in a loop instead of sleeping, so the thread stays runnable. The loop ends only
         * once the elapsed time exceeds ms: for ms = 5 it waits until the clock shows at least 6
         * ms. ms = 0 yields once. The stop flag is not checked during the wait.
         */
        private void sleepOrYield( int ms ) {
            if ( ms == 0 )
                Thread.yield();
            else {
                final long startMillis = System.currentTimeMillis();
                for( ;; ) {
                    long currentMillis = System.currentTimeMillis();
                    Thread.yield();
                    if ( currentMillis-startMillis > ms )
                        break;
                }
            }
        }
        @Override
        public void run() {
            // Checks the slot again when the thread actually starts, so a device detached between
            // construction and start ends the thread at once.
            if ( ! PL2303IsDeviceConnectedByIndex( index ) )
                return;
            
            try {
                // This local array hides the field named buffer, and the ReadBuffer is reached
                // through this.buffer below. It is sized to the largest transfer readBulk can
                // return.
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                while ( stopRequested != true ) {
                    
                    // Blocks up to readTimeout. A timeout or error gives a negative value, and the
                    // loop then goes straight to the pause.
                    bytesRead = readBulk( device, buffer, buffer.length );
                    if ( bytesRead > 0 ) {
                        // Same lock that PL2303Read holds while draining, so size checks and
                        // offers never interleave with a drain.
                        synchronized ( this.buffer.lock ) {
                            queued = this.buffer.queue.size();
                            // A full queue drops the whole transfer. With 4000 bytes queued and
                            // 200 arriving, the first 96 are offered, queued reaches 4096, and the
                            // other 104 bytes are discarded by the check below.
                            if ( MAX_BUFFER_SIZE != queued ) {
                                for ( int i = 0; i < bytesRead; ++i ) {
                                    
                                    if ( queued >= MAX_BUFFER_SIZE )
                                        break;
                                    
                                    int readValue = buffer[i];
                                    // Only slots opened with FlowControl.XONXOFF test these bytes.
                                    // Received XOFF (19) makes PL2303Write return 0 and makes
                                    // PL2303SetupCOMPort change nothing; XON (17) lifts that. In
                                    // direct-read mode this loop does not run, so these bytes
                                    // reach the caller as plain data and the send state never
                                    // changes.
                                    if ( device.isXonXoffEnabled() ) {
                                        // XON/XOFF characters toggle sending and are not queued
                                        if ( XOFF_STATUS == readValue ) {
                                            device.setTxEnabled( false );
                                            continue;
                                        }
                                        else if ( XON_STATUS == readValue ) {
                                            device.setTxEnabled( true );
                                            continue;
                                        }
                                    }
                                    // Non-blocking, so it returns false only when the queue is
                                    // full; the loop then stops offering bytes from this transfer.
                                    accepted = this.buffer.queue.offer( readValue );
                                    if ( ! accepted )
                                        break;
                                    else {
                                        queued = this.buffer.queue.size();
                                    }
                                }
                            }
                        }
                    }
                    // The pause runs outside the lock, so PL2303Read can drain the queue while the
                    // reader waits.
                    sleepOrYield( delayMs.get() );
                }
            }
            catch ( Exception e ) {
                // any error ends the reader thread
            }
        }
    }
    
    
    /**
     * Constants are listed in rising speed. setLine maps each one to a BAUD value and
     * setReaderDelay maps it to a delay group. A constant added here but not to those switches
     * makes setLine return -2 and leaves the reader delay unchanged.
     */
    public enum BaudRate {
        B0, B75, B150, B300, B600, B1200, B1800, B2400, B4800, B9600, B14400,
        B19200, B38400, B57600, B115200, B230400, B460800, B614400, B921600,
        B1228800, B2457600, B3000000, B6000000, 
    }
    
    /**
     * setLine writes these as 5, 6, 7 or 8 into byte 6 of the CDC line coding.
     */
    public enum DataBits {
        D5, D6, D7, D8
    }
    
    /**
     * Written to line coding byte 5 as 0, 1 and 2, the CDC values for none, odd and even.
     */
    public enum Parity {
        NONE, ODD, EVEN
    }
    
    /**
     * S1 and S2 become 0 and 2 in line coding byte 4, the CDC values for one and two stop bits;
     * the CDC value 1, for 1.5 stop bits, is not offered.
     */
    public enum StopBits {
        S1, S2
    }
    
    /**
     * setLine writes vendor registers 0, 1 and 2 for each mode. RFRCTS writes nothing, and DTRDSR
     * and RTSCTSDTRDSR write only when the chip type is 4. XONXOFF also turns on the byte handling
     * in ReaderThread and the pause in PL2303Write.
     */
    public enum FlowControl {
        OFF, RTSCTS, RFRCTS, DTRDSR, RTSCTSDTRDSR, XONXOFF
    }
    
    
    /**
     * Plain bits-per-second values. setLine copies the chosen one into line coding bytes 0 to 3,
     * least significant byte first.
     */
    public final static int BAUD0			    = 0;
    public final static int BAUD75			    = 75;
    public final static int BAUD150		    = 150;
    public final static int BAUD300		    = 300;
    public final static int BAUD600		    = 600;
    public final static int BAUD1200			= 1200;
    public final static int BAUD1800			= 1800;
    public final static int BAUD2400			= 2400;
    public final static int BAUD4800			= 4800;
    public final static int BAUD9600			= 9600;
    public final static int BAUD14400			= 14400;
    public final static int BAUD19200			= 19200;
    public final static int BAUD38400			= 38400;
    public final static int BAUD57600			= 57600;
    public final static int BAUD115200			= 115200;
    public final static int BAUD230400			= 230400;
    public final static int BAUD460800			= 460800;
    public final static int BAUD614400			= 614400;
    public final static int BAUD921600			= 921600;
    public final static int BAUD1228800		= 1228800;
    public final static int BAUD2457600		= 2457600;
    public final static int BAUD3000000		= 3000000;
    public final static int BAUD6000000		= 6000000;
    
    private final static int CTRL_ENABLE		= 1;
    private final static int CTRL_DISABLE		= 2;
    
    public final static int PL2303HXD_DCD_ON	= 0x01;	// GetCommModemStatus() Data Carrier Detect = ON
    public final static int PL2303HXD_DSR_ON	= 0x02;	// GetCommModemStatus() Data Set Ready      = ON
    public final static int PL2303HXD_RI_ON		= 0x08;	// GetCommModemStatus() Ring Indicator      = ON
    public final static int PL2303HXD_CTS_ON	= 0x80;	// GetCommModemStatus() Clear To Send       = ON
    
    // USB request types and requests used for the control transfers
    private final static int REQ_CLASS_OUT		= 0x21;		/* class request type, host to device */
    private final static int REQ_CLASS_IN		= 0xA1;		/* class request type, device to host */
    private final static int REQ_VENDOR_IN		= 0xC0;		/* to read registers */
    private final static int REQ_VENDOR_OUT		= 0x40;		/* to write registers */
    
    /**
     * CDC class requests GET_LINE_CODING, SET_LINE_CODING, SET_CONTROL_LINE_STATE and SEND_BREAK,
     * used with the class request types above.
     */
    private final static int REQ_GET_LINE_CODING    = 0x21;
    private final static int REQ_SET_LINE_CODING    = 0x20;
    private final static int REQ_SET_CONTROL        = 0x22;
    private final static int REQ_SEND_BREAK         = 0x23;
    
    /**
     * One vendor request serves both directions; the request type decides whether a register is
     * read or written. vendorWrite puts the register number in wValue and the data in wIndex, and
     * readRegister puts the register number in wValue and gets one data byte back.
     */
    private final static int REQ_VENDOR_CMD	        = 0x01;		/* to read/write registers */
    
    private final static int ZERO_INDEX             = 0;
    
    private final static int REG_INIT_A             = 0x0808;	/* register 0x0808 : 0 */
    private final static int REG_INIT_B             = 0x0909;	/* register 0x0909 : 0 */
    
    private final static boolean DEBUG_A            = false;
    private final static boolean DEBUG_B            = false;
    private final static boolean DEBUG_C            = false;
    
    private UsbManager      usbManager  = null;
    private String          ACTION_USB_PERMISSION = null;
    
    private final static String  TAG = "PL2303MultiLib";
    
    /**
     * Sets the queue capacity, the size of every bulk IN transfer and the chunk size of bulk OUT
     * writes.
     */
    private final static int BUFFER_SIZE            = 4096;
    private final static int MAX_BUFFER_SIZE        = BUFFER_SIZE;
    private final static int MAX_BAUD_LEGACY        = BAUD1228800;		/* baud rates above this value are refused for chip type 0 */
    /**
     * Fixes the length of every slot array, so valid slot indexes run from 0 to 3.
     */
    private final static int MAX_DEVICES            = 4;
    
    /**
     * Must equal vidPidList.size(), because PL2303Enumerate and the permission handler loop up to
     * this count rather than the list size; addVidPid keeps them equal.
     */
    private int     vidPidCount             = 0;
    /**
     * One UsbDeviceInfo per slot, filled by init so no element is null. openAttachedDevice
     * replaces an element when it takes a slot, and releaseSlot resets the element in place.
     */
    private UsbDeviceInfo devices[]         = null;
    private ReadBuffer readBuffers[]        = null;
    private final int MODE_NONE             = 0;
    private final int MODE_OTHER            = 1;
    private final int MODE_HXD              = 2;
    
    private final int BCD_DEVICE_4      = 0x04;
    private final int BCD_DEVICE_5      = 0x05;
    
    private final boolean DEFAULT_ON    = true;
    private final boolean DEFAULT_OFF   = false;
    private final int CHIP_TYPE_2       = 2;
    /**
     * XON_STATUS and XOFF_STATUS are the ASCII DC1 and DC3 codes that ReaderThread compares
     * received bytes against.
     */
    private final int XON_STATUS        = 17;
    private final int CHIP_TYPE_3       = 3;
    private final int XOFF_STATUS       = 19;
    private final int CHIP_TYPE_4       = 4;
    private final int CHIP_TYPE_5       = 5;
    private final int CHIP_TYPE_6       = 6;
    private final int CHIP_TYPE_7       = 7;
    private final int CHIP_TYPE_8       = 8;
    private final int CHIP_TYPE_9       = 9;
    
    private static String version       = "0.0.1.19";
    
    
    /**
     * Used for receiver registration, toasts, broadcasts and the PackageManager lookup, so it has
     * to stay valid for as long as this object is used.
     */
    Context ctx = null;
    
    /**
     * connected[i] means slot i holds an open connection with a claimed interface. opened[i] means
     * an open call has been made on it. releaseSlot and PL2303Release clear both.
     */
    private boolean connected[] = new boolean[MAX_DEVICES];
    private boolean opened[]    = new boolean[MAX_DEVICES];
    /**
     * Number of true entries in connected; many public methods return early when it is 0.
     */
    private int connectedCount  = 0;
    /**
     * All in milliseconds: readTimeout for bulk IN, writeTimeout for bulk OUT and ctrlTimeout for
     * control transfers. init sets all three to 100.
     */
    private int readTimeout=0, writeTimeout=0, ctrlTimeout=0;
    /**
     * One 7-byte CDC line coding buffer shared by all slots. setLine fills it from the device and
     * then overwrites all seven bytes before sending it back.
     */
    private byte[] lineCoding = new byte[7];
    private ArrayList<String> vidPidList = new ArrayList<String>();
    /**
     * Action and extra key of the broadcast sent when a slot's device is detached; they are public
     * so the app can filter for them.
     */
    public String PLUART_MESSAGE = "tw.PL2303MultiUSBMessage"; 
    public String PLUART_DETACHED = "MultiUSB.Detached";
    /**
     * Per-slot choice between the reader-thread queue and direct bulk reads. init sets it from the
     * constructor flag and PL2303Release turns it off.
     */
    private boolean[] queueEnabled = new boolean[MAX_DEVICES];
    
    /**
     * Registered in PL2303Enumerate for the permission action and ACTION_USB_DEVICE_DETACHED. It
     * is unregistered once the last slot is freed here, or in PL2303Release.
     */
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // The permission branch checks this for null, since a permission reply may carry no
            // device.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            
            if ( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( action ) )
            {
                // attach events need no handling here
            }
            else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) )
            {
                String deviceName = device.getDeviceName();
                
                // findIndex only looks at connected slots, so an adapter that never got a slot
                // only produces the toast below.
                int ix = findIndex( device );							/* get device index */
                if (ix >= 0)											/* if valid index */
                {
                    // The slot's stored path must also match the detached device's name before the
                    // slot is freed.
                    if ( devices[ix].getDevicePath().equals( deviceName ) )		/* if path matches */
                    {
                        removeDevice( device );							/* tell library to remove the device */
                        Intent iDetach = new Intent( PLUART_MESSAGE );
                        // The extra holds the freed slot index as a decimal string, for example
                        // "2" for slot 2.
                        iDetach.putExtra( PLUART_DETACHED, String.valueOf(ix) );		/* send an intent to tell the calling app */
                        ctx.sendBroadcast( iDetach );
                    }
                    // The receiver goes away with the last slot; a later PL2303Enumerate registers
                    // it again.
                    if ( connectedCount == 0 )
                        ctx.unregisterReceiver( detachReceiver );
                }
                Toast.makeText( ctx, deviceName + " disconnected", Toast.LENGTH_SHORT ).show();
            }
            else if ( action.equals( ACTION_USB_PERMISSION ) )
            {
                // Here this is the anonymous receiver, not the library object, so the lock only
                // orders permission callbacks against each other.
                synchronized ( this )
                {
                    // A denied request does nothing; the device is asked about again only by a
                    // later enumerate.
                    if ( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) && device != null )
                    {
                        for ( int vpix = 0; vpix < vidPidCount; ++vpix )
                        {
                            // Same formatting as in PL2303Enumerate: vendor 0x1A with product 0x2B
                            // gives "001A:002B", which must match a list entry exactly.
                            if ( String.format( "%04X:%04X",
                                    device.getVendorId(), device.getProductId() ).equals( vidPidList.get( vpix ) ) )
                            {
                                startOpenThread( device );
                                break;
                            }
                        }
                    }
                }
            }
        }
    };
    
    /**
     * The body runs on a new thread. It skips a device that already sits in a connected slot, so a
     * repeated grant or enumerate does not fill a second slot with it.
     */
    private Runnable openRunnable( final UsbDevice device )
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                if ( device == null )
                    return;

                if ( ! isDeviceReady( device ) )
                    openAttachedDevice( device );
            }
        };
    }
    
    /*
     *@ Function Name:PL2303Multilib
     *@ Function Description:
     *@ Parameters:
     * manager: instance->UsbManager
     * ctx: instance->Context
     * sAppName: action name of the permission intent
     *@ Result   : None
     *@ Reference: None
     */
    public PL2303MultiLib( UsbManager manager,Context ctx,String sAppName ) {
        // This form turns queue mode on for every slot.
        init( manager, ctx, sAppName, true );
    }
    
    /*
     *@ Function Name:PL2303Multilib
     *@ Function Description:
     *@ Parameters:
     * manager: instance->UsbManager
     * ctx: instance->Context
     * sAppName: action name of the permission intent
     * bWithQueue: use a reader thread and read queue
     *@ Result   : None
     *@ Reference: None
     */
    public PL2303MultiLib( UsbManager manager,Context ctx,String sAppName,boolean bWithQueue ) {
        init( manager, ctx, sAppName, bWithQueue );
    }
    
    /*
     *@ Function Name:init
     *@ Function Description:
     *@ Parameters:
     * manager: instance->UsbManager
     * ctx: instance->Context
     * sAppName: action name of the permission intent
     * bWithQueue: use a reader thread and read queue
     *@ Result   : None
     *@ Reference: None
     */
    private void init( UsbManager manager,Context ctx,String sAppName, boolean bWithQueue ) {
        
        // Stored here, but PL2303Enumerate replaces it with the system USB service before using
        // it.
        usbManager            = manager;
        this.ctx              = ctx;
        ACTION_USB_PERMISSION = sAppName;
        
        // Entries use the uppercase "%04X:%04X" form that the matching code builds from each
        // device's IDs.
        vidPidList.add( "067B:2303" );
        vidPidList.add( "067B:2551" );
        vidPidList.add( "067B:2503" );
        vidPidList.add( "067B:AAA5" );
        vidPidList.add( "05AD:0FBA" );
        addVidPid( "067B:2304" );
        
        // These direct adds bypass addVidPid, so the count is set here by hand.
        vidPidCount = vidPidList.size();
        
        devices = new UsbDeviceInfo[MAX_DEVICES];
        readBuffers = new ReadBuffer[MAX_DEVICES];
        // Every slot gets fresh objects, so later code never sees a null UsbDeviceInfo or
        // ReadBuffer.
        for ( int i = 0; i < MAX_DEVICES; ++i ) {
            this.connected[i] = false;
            this.opened[i]    = false;
            this.devices[i]   = new UsbDeviceInfo();
            this.readBuffers[i] = new ReadBuffer();
            this.queueEnabled[i] = bWithQueue;			/* get initial setting */
        }
        
        connectedCount = 0;
        readTimeout    = 100;
        writeTimeout   = 100;
        ctrlTimeout    = 100;
    }
    
    public void PL2303Release()
    {
        // Does nothing when no device is connected, and in that case does not unregister the
        // receiver. Otherwise it stops readers, resets every slot, turns queue mode off in all
        // slots, unregisters the receiver and empties the VID:PID list, so a later enumerate
        // opens nothing.
        if ( connectedCount != 0 )
        {
            for ( int i = 0; i < MAX_DEVICES; ++i )
            {
                if ( queueEnabled[i] )
                {
                    // stopReader blocks until the slot's reader finishes its current read and
                    // pause.
                    if (readBuffers[i].started)
                        stopReader(readBuffers[i]);
                }
                devices[i].reset();
                connected[i] = false;
                opened[i] = false;
                queueEnabled[i] = false;
            }
            ctx.unregisterReceiver(detachReceiver);
            vidPidList.clear();
            vidPidCount = 0;
            connectedCount = 0;
        }
    }
    
    /*
     * release() is an alias for PL2303Release().
     */
    public void release()
    {
        PL2303Release();
    }
    
    /*
     * addVidPid() method is use to add vendor id & product id to the list
     * of valid products and add the count to vidPidCount.
     */
    private void addVidPid( String vidPid )
    {
        vidPidList.add( vidPid );
        vidPidCount = vidPidList.size();
    }
    
    /*
     *@ Function Name:PL2303USBFeatureSupported
     *@ Function Description: check the devices has the system feature
     *@ Parameters: None
     *@ Result   : the boolean value
     *@ Reference: None
     */
    public boolean PL2303USBFeatureSupported() {
        // FEATURE_USB_HOST tells whether the device can act as a USB host; without it enumeration
        // finds nothing.
        PackageManager pm = ctx.getPackageManager();
        return pm.hasSystemFeature( PackageManager.FEATURE_USB_HOST );
    }
    
    /*
     *@ Function Name:PL2303LibGetVersion
     *@ Function Description: Getting the version of library.
     *@ Parameters:
     * ver: instance->byte[]
     *@ Result   : 0
     *@ Reference: None
     */
    public int PL2303LibGetVersion( byte[] ver ) {
        
        // Copies min(ver.length, version length) characters, one byte each, and writes no
        // terminator. A 4-byte array gets the first four characters, and the result is 0 either
        // way.
        int lenActual = ( ver.length < version.length() ) ?
                ver.length : version.length();
        
        char[] temp = version.toCharArray();
        
        for ( int i = 0; i < lenActual; ++i )
            ver[i] = (byte) temp[i];
        
        return 0;
    }
    
    /*
     *@ Function Name:Enumerate
     *@ Function Description: Enumerate the device attached
     *@ Parameters: none
     *@ Result   : Number of permitted devices that are being opened
     *@ Reference: None
     */
    public int PL2303Enumerate() {
        
        // Replaces the manager passed to the constructor with the system USB service.
        usbManager = (UsbManager) ctx.getSystemService( Context.USB_SERVICE );
        HashMap<String, UsbDevice> devmap = usbManager.getDeviceList();
        Iterator<UsbDevice> iDevice = devmap.values().iterator();
        // One PendingIntent serves all requests. A grant comes back as an ACTION_USB_PERMISSION
        // broadcast, which detachReceiver handles.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0 );
        int ndev = 0;
        
        for( ;; ) {
            if ( !iDevice.hasNext() )
                break;
            
            UsbDevice device = iDevice.next();
            
            // Each attached device is compared with every list entry in its "%04X:%04X" form.
            for ( int k = 0; k < vidPidCount; ++k )
            {
                if ( String.format( "%04X:%04X",
                        device.getVendorId(), device.getProductId() ).equals( vidPidList.get( k ) ) )
                    if ( isDevicePresent( device.getDeviceName() ) )
                    {
                        IntentFilter filter = new IntentFilter( ACTION_USB_PERMISSION );
                        filter.addAction( UsbManager.ACTION_USB_DEVICE_DETACHED );
                        // The receiver is registered before the permission request, so the grant
                        // broadcast is caught.
                        ctx.registerReceiver( detachReceiver, filter );
                        
                        // A device without permission shows the system dialog; it is opened later
                        // from the receiver and is not counted in ndev.
                        if ( ! usbManager.hasPermission( device ) )
                            usbManager.requestPermission( device, permissionIntent );
                        else
                        if ( connectedCount <= MAX_DEVICES ) {
                            ndev++;
                            startOpenThread( device );
                        }
                    }
            }
        }
        // Counts only devices that already had permission and whose open threads were started.
        // Opening finishes on those threads, so the connected count can still be lower right after
        // this returns.
        return ndev;
    }
    
    /*
     * Enumerate the device connected to the host
     */
    public int enumerate()
    {
        return PL2303Enumerate();
    }
    
    /*
     *@ Function Name:findIndex
     *@ Function Description:
     *@ Parameters:
     * dev: instance->UsbDevice
     *@ Result   : index of the connected device, -1 if not found
     *@ Reference: None
     */
    private int findIndex( UsbDevice dev ) {
        // Linear scan over connected slots that returns the first whose stored UsbDevice equals
        // dev; -1 when no slot is connected or none matches.
        int result = -1;
        
        if ( connectedCount == 0 ) {
            return result;
        }
        
        for ( int i = 0; i < MAX_DEVICES; ++i ) {
            if ( this.connected[i] ) {
                UsbDeviceInfo dp = this.devices[i];
                
                if ( dp.getDevice().equals( dev ) ) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
    
    /*
     *@ Function Name:isDevicePresent
     *@ Function Description:
     *@ Parameters:
     * deviceName: instance->the name of the device
     *@ Result   : the boolean value
     *@ Reference: None
     */
    private boolean isDevicePresent( String deviceName )
    {
        boolean result = true;
        
        // API 21 and later skip the check and return true; older versions start from false and
        // need proof.
        if ( Build.VERSION.SDK_INT < 21 )
        {
            result = false;
            
            String s = "";
            try
            {
                // Runs ls through the platform's toolbox shell tool and joins its output lines.
                // Only output equal to the device name itself counts as present, so any error text
                // gives false.
                Process p = Runtime.getRuntime().exec( "toolbox ls " + deviceName );
                BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
                for ( ;; )
                {
                    String line = in.readLine();
                    if ( line == null )
                    {
                        break;
                    }
                    s += line;
                }
                p.destroy();
                if ( deviceName.compareTo( s ) == 0 )
                {
                    result = true;
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
    
    /*
     *@ Function Name:startOpenThread
     *@ Function Description: Start the thread to open the device attached to host
     * dev: instance->UsbDevice
     *@ Result   : None
     *@ Reference: None
     */
    private void startOpenThread( UsbDevice dev ) {
        // Each thread gets its own device, so several opens can run at once.
        Thread thread = new Thread( openRunnable( dev ) );
        thread.start();
    }
    
    /*
     *@ Function Name:configureEndpoints
     *@ Function Description: Configure the endpoint type
     *@ Parameters:
     * deviceData: instance->UsbDeviceInfo
     * iface: instance->UsbInterface
     *@ Result   : boolean
     *@ Reference: None
     */
    private boolean configureEndpoints( UsbDeviceInfo deviceData,UsbInterface iface ) {
        
        // A null interface gives false, and openAttachedDevice then stores nothing.
        if ( iface != null ) {
            for ( int ie = 0; ie < iface.getEndpointCount(); ++ie ) {
                // With several bulk endpoints in one direction, the last one seen is kept.
                // Interrupt endpoints are kept only in the IN direction.
                if ( iface.getEndpoint( ie ).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ) {
                    if ( iface.getEndpoint( ie ).getDirection() == UsbConstants.USB_DIR_IN ) {
                        deviceData.setBulkEndpoint( iface.getEndpoint( ie ), true );
                    }
                    else {
                        deviceData.setBulkEndpoint( iface.getEndpoint( ie ), false );
                    }
                }
                else if ( iface.getEndpoint( ie ).getType() == UsbConstants.USB_ENDPOINT_XFER_INT ) {
                    if ( iface.getEndpoint( ie ).getDirection() == UsbConstants.USB_DIR_IN ) {
                        deviceData.setInterruptEndpoint( iface.getEndpoint( ie ) );
                    }
                }
            }
            // Returns true for any non-null interface, even one with no bulk endpoints.
            return true;
        }
        else {
            return false;
        }
    }
    
    /*
     *@ Function Name:openAttachedDevice
     *@ Function Description:
     *@ Parameters:
     * device: instance->UsbDevice
     *@ Result   : None
     *@ Reference: None
     */
    private void openAttachedDevice( UsbDevice device ) {
        // Built locally and stored into a slot only after every open step succeeds.
        UsbInterface iface = null;
        UsbDeviceInfo deviceData = new UsbDeviceInfo();
        
        int ii;
        if ( device != null ) {
            for ( ii = 0; ii < device.getInterfaceCount(); ii++ ) {
                iface = device.getInterface( ii );
                // The first interface with the vendor-specific class and subclass and protocol 0
                // is chosen.
                if ( ( UsbConstants.USB_CLASS_VENDOR_SPEC == iface.getInterfaceClass() )
                        && ( iface.getInterfaceProtocol() == 0 )
                        && ( iface.getInterfaceSubclass() == 0 ) )
                {
                    break;
                }
            }
            if ( ii >= device.getInterfaceCount() )		/* no vendor interface found, use the first one */
                ii = 0;
        }
        else {
            return;
        }
        
        iface = device.getInterface( ii );
        if ( device != null && iface != null ) {
            // openDevice returns null without permission or when opening fails, and then nothing
            // is stored.
            UsbDeviceConnection uc = usbManager.openDevice( device );
            if ( uc != null ) {
                // Passing true to claimInterface lets the platform detach a kernel driver already
                // bound to the interface.
                if ( uc.claimInterface( iface, true ) ) {
                    if ( configureEndpoints( deviceData,iface ) ) {
                        String vp = String.format( "%04X:%04X",
                                device.getVendorId(), device.getProductId() );
                        // Only these two IDs pass true to setVidPid; every other matched ID passes
                        // false.
                        if ( vp.equals( "067B:2551" ) || vp.equals( "067B:2503" ) )
                            deviceData.setVidPid( vp, true );
                        else
                            deviceData.setVidPid( vp, false );
                        
                        deviceData.setDevicePath( device.getDeviceName() );
                        deviceData.setDevice( device, uc, iface );
                        
                        // The first free slot is taken, so slot indexes do not follow enumeration
                        // order. It is picked and filled under this object's lock, so two opens
                        // never take the same slot. opened stays false until one of the open
                        // methods runs.
                        synchronized ( this ) {
                            int j = 0;
                            for ( j = 0; j < MAX_DEVICES; ++j )
                                if ( ! connected[j] )
                                    break;
                            
                            if ( j >= MAX_DEVICES ) {
                                return;
                            }
                            
                            this.devices[j] = deviceData;
                            this.connected[j] = true;
                            this.opened[j] = false;
                            connectedCount += 1;
                        }
                    }
                } else {
                    // A failed claim closes the connection so its handle is not held.
                    uc.close();
                }
            }
        }
    }
    
    /*
     *@ Function Name:isDeviceReady
     *@ Function Description:
     *@ Parameters:
     * device: instance->UsbDevice
     *@ Result   : boolean
     *@ Reference: None
     */
    private boolean isDeviceReady( UsbDevice device ) {
        
        // True only when the device sits in a connected slot and its UsbDeviceInfo reports itself
        // connected.
        if ( connectedCount > 0 ) {
            int ix = findIndex( device );
            if ( ix >= 0 ) {
                return devices[ix].isConnected();
            }
        }
        return false;
    }
    
    /*
     *@ Function Name:removeDevice
     *@ Function Description: Remove the device-information of the device that was pulled out.
     *@ Parameters:
     * device: instance->UsbDevice
     *@ Result   : None
     *@ Reference: None
     */
    private void removeDevice( UsbDevice device ) {
        // Frees the slot that holds this device, if any; a device in no slot leaves all state
        // alone.
        if (connectedCount > 0) {
            int ix = findIndex( device );
            if (ix >= 0) {
                releaseSlot(ix);
            }
        }
    }
    
    /*
     *@ Function Name:PL2303IsDeviceConnectedByIndex
     *@ Function Description: Determine the device attached to the host.
     *@ Parameters:
     *  ix: instance->integer
     *@ Result   : boolean
     *@ Reference: None
     */
    public boolean PL2303IsDeviceConnectedByIndex( int ix ) {
        // True only for an index from 0 to 3, a nonzero connected count, a connected slot, and a
        // UsbDeviceInfo that reports itself connected.
        return ( ( connectedCount > 0 ) && ( MAX_DEVICES > ix ) && ( ix >= 0 ) ) ?
                ( ( connected[ix] == true ) ?
                        devices[ix].isConnected() : false ) : false;
    }
    
    // Alias for PL2303IsDeviceConnectedByIndex
    public boolean isDeviceConnectedByIndex( int ix )
    {
        return PL2303IsDeviceConnectedByIndex( ix );
    }
    
    /**
     * Out-of-range indexes are ignored. The reader is stopped before reset runs, so it is no
     * longer reading through the slot's connection. The new ReadBuffer makes the next reader start
     * with an empty queue.
     */
    private void releaseSlot(int ix) {
        if ((connectedCount <= 0) || (MAX_DEVICES <= ix) || (ix < 0))
            return;
        
        if ( queueEnabled[ix] ) {
            if (readBuffers[ix].started) {
                stopReader(readBuffers[ix]);
                readBuffers[ix] = new ReadBuffer();
            }
        }
        connected[ix] = false;
        opened[ix] = false;
        devices[ix].reset();			/* release resources */
        // The decrement matches the increment in openAttachedDevice; the receiver unregisters
        // itself once this reaches 0.
        connectedCount--;
    }
    
    /*
     *@ Function Name:PL2303getDevicePathByIndex
     *@ Function Description:
     *@   ix: instance->integer
     *@ Result   : String
     */
     public String PL2303getDevicePathByIndex( int ix ) {
         
         // Is device with index ix connected?
        if ( PL2303IsDeviceConnectedByIndex( ix ) && (MAX_DEVICES > ix) ) {
             // Yes
             return devices[ix].getDevicePath();
         }
         
         // No
         return "";
     }
     
     // Alias for PL2303getDevicePathByIndex
     public String getDevicePathByIndex( int ix )
     {
         // Gives "" rather than null when the slot is not connected.
         return PL2303getDevicePathByIndex( ix );
     }
     
     /*
      *@ Function Name:PL2303getSerialByIndex
      *@ Function Description:
      *@   ix: instance->integer
      *@ Result   : String:getSerial
      */
     public String PL2303getSerialByIndex( int ix ) {
         
         // Reads the serial string through the slot's UsbDeviceConnection; "" when the slot is not
         // connected.
         if ( PL2303IsDeviceConnectedByIndex( ix ) && (MAX_DEVICES > ix) )
             return devices[ix].getConnection().getSerial();
         else
             return "";
     }
     
     /*
      *@ Function Name:PL2303getProlificUSBDeviceCount
      *@ Function Description: number of connected devices
      *@ Result   : Integer:connectedCount
      */
     public int PL2303getProlificUSBDeviceCount() {
         // Counts connected slots, whether or not an open call has been made on them.
         return connectedCount;
     }
     
     /*
      *@ Function Name:startReader
      *@ Function Description:
      *@   ReadBuffer instance
      *@ Result   : None
      *@ Reference: None
      */
     private void startReader( ReadBuffer readBuffer ) {
         // The started flag guards against a second start, which Thread rejects with an
         // IllegalThreadStateException. started takes isAlive() read right after start().
         if ( ! readBuffer.started )
             if ( readBuffer.reader != null ) {
                 readBuffer.reader.start();
                 readBuffer.started = readBuffer.reader.isAlive();
             }
     }
     
     /*
      *@ Function Name:stopReader
      *@ Function Description:
      *@    readBuffer  instance
      *@ Result   : None
      */
     private void stopReader( ReadBuffer readBuffer ) {
         // shutdown returns only after run has ended, so started becomes false. Nulling reader
         // makes openSlot build a new thread on the next open.
         if ( readBuffer.started )
             if ( readBuffer.reader != null ) {
                 readBuffer.reader.shutdown();
                 readBuffer.started = readBuffer.reader.isAlive();
                 readBuffer.reader  = null;
             }
     }
     
     /*
      *@ Function Name:setReaderDelay
      *@ Function Description:
      *@    readBuffer instance
      *@    baudRate
      *@ Result   : None
      */
     private void setReaderDelay( ReadBuffer readBuffer, BaudRate baudRate ) 
     throws IOException {
         
         // Slower rates get longer pauses. At 9600 baud with 10 bits per character about 960 bytes
         // arrive per second, so a 25 ms pause lets about 24 build up. At 921600 baud, 5 ms lets
         // about 461 build up, still far below one 4096-byte transfer.
         int[] delayValues = new int[] {
                 3,							/* delay in millis */ 
                 5,							/* delay in millis */ 
 				10,							/* delay in millis */ 
 				25,							/* delay in millis */ 
 				100,						/* delay in millis */ 
 				200							/* delay in millis */ 
         };
         
         int delayMs = 0;
         
         switch ( baudRate ) {			/* set throughput-corresponding delay */ 
         // B0 leaves the delay at 0, so the reader only yields between reads.
         case B0 :
             break;
         case B75 :
         case B150 :
             delayMs = delayValues[5];
             break;
         case B300 :
         case B600 :
             delayMs = delayValues[4];
             break;
         case B1200 :
         case B1800 :
         case B2400 :
         case B4800 :
         case B9600 :
             delayMs = delayValues[3];
             break;
         case B14400 :
         case B19200 :
         case B38400 :
         case B57600 :
             delayMs = delayValues[2];
             break;
         case B115200 :
         case B230400 :
         case B460800 :
         case B614400 :
         case B921600 :
             delayMs = delayValues[1];
             break;
         case B1228800 :
         case B2457600 :
         case B3000000 :
         case B6000000 :
             delayMs = delayValues[0];
             break;
         default :
             return;
         }
         
         // Only an existing reader is updated; a reader created later starts at 500 ms.
         if ( readBuffer.reader != null ) {
             readBuffer.reader.setDelay( delayMs );
         }
     }
     
     /*
      *@ Function Name:PL2303Write
      *@ Function Description:
      *@    index: instance->integer
      *@    buffer:instance->byte[]
      *@ Result   : integer
      */
     public int PL2303Write( int index, byte[] buffer ) {
         // Results are -1 for bad state or arguments, -2 when the slot holds no device, 0 while
         // sending is paused by XOFF, and otherwise what writeBulk returns.
         int result = -1;
         
         if ( connectedCount == 0 || index < 0 || buffer.length == 0 ) {
             // invalid state or arguments
         }
         else if ( connected[index] || opened[index] ) { 
             UsbDeviceInfo device = devices[index];
             if ( device == null || device.getDevice() == null ) {
                 result = -2;
             }
             else {
                 // The write is not queued; the caller has to send again after XON arrives, and
                 // only ReaderThread sees XON.
                 if ( device.isXonXoffEnabled() && ! device.isTxEnabled() ) {
                     result = 0;			// sending paused by XOFF
                 }
                 else {
                     result = writeBulk( device, buffer, buffer.length );
                 }	
             }
         }
         return result;
     }
     
     // Alias for PL2303Write
     public int write( int ix, byte[] buffer ) {
         return PL2303Write( ix, buffer );
     }
     
     /*
      *@ Function Name:writeBulk
      *@ Function Description:
      *@   device:instance->UsbDeviceInfo
      *@   buffer:instance->byte[]
      *@   length:the length of the write data that binding to the device
      *@ Result   : Integer:the count of the data written to device
      */
     private int writeBulk( UsbDeviceInfo device, byte[] buffer, int length ) {
         // Sends the data in chunks of up to MAX_BUFFER_SIZE bytes through the bulk OUT endpoint,
         // copying each chunk into transferBuffer first, and returns the total the device
         // accepted.
         int totalLength = 0;
         byte[] transferBuffer = new byte[MAX_BUFFER_SIZE];
         UsbDeviceConnection hConn = device.getConnection();
         UsbEndpoint ep = device.getBulkEndpoint( false );
         
         for ( int k = 0; k < length; ) {
             int res = 0;
             int thisLength = 0;
             
             // For 10000 bytes with every transfer fully accepted, the chunks are 4096, 4096 and
             // 1808.
             thisLength = (k + MAX_BUFFER_SIZE > length) ?
                     (length - k) : MAX_BUFFER_SIZE;
             
             
             System.arraycopy( buffer, k, transferBuffer, ZERO_INDEX, thisLength );
             
             res = hConn.bulkTransfer( ep, transferBuffer, thisLength, writeTimeout );
             
             // Any failed transfer makes the whole call return -1, even after earlier chunks went
             // out.
             if ( res < 0 ) {
                 totalLength = -1;
                 break;
             }
             
             totalLength += res;
             // Advancing by what was actually sent means a short transfer's remainder starts the
             // next chunk.
             k += res;
         }
         
        return totalLength;
    }
    
    /*
     *@ Function Name:PL2303Read
     *@ Function Description:
     *@   index:
     *@   buffer:
     *@ Result   : Integer:BytesRead
     */
     public int PL2303Read( int index, byte[] buffer ) {
         // With the queue on, it drains bytes the reader thread queued; with it off, it reads the
         // bulk IN endpoint directly. Returns the count copied, 0 when nothing is there, -1 for
         // bad state or arguments, and -2 when the slot holds no device.
         int total = 0;
         int result = -1;
         int length = buffer.length;     
         
         if ( connectedCount == 0 || index < 0 || length == 0 ) {
             // invalid state or arguments
         }
         else 
         {
             // Reads are capped at the queue capacity, so a 10000-byte buffer receives at most
             // 4096 bytes per call.
             if ( length > MAX_BUFFER_SIZE )
                 length = MAX_BUFFER_SIZE;
             
             if ( connected[index] || opened[index] ) {
                 
                 // If device with index is connected
                 UsbDeviceInfo device = devices[index];
                 // If invalid device handle
                 if ( device == null || device.getDevice() == null ) {
                     result = -2;
                 }
                 else if ( ! queueEnabled[index] ) {
                     // Direct mode, where the bytes and any XON/XOFF characters come straight from
                     // readBulk.
                     result = readBulk( device, buffer, length );
                 }
                 else {
                     int bytesRead = 0;                            // contains bytes read from buffer
                     
                     ReadBuffer buff = readBuffers[index];        // get reference to read buffer from array
                     
                     synchronized ( buff.lock )                  // read buffer is potentially used by both UI and reader
                                                                 // thread, therefore synchronize
                     {
                         // Size is read under the lock, so the reader cannot add bytes between
                         // this snapshot and the polls below.
                         bytesRead = buff.queue.size();
                         
                         if ( bytesRead > 0 )
                         {
                             // Takes min(length, queued): 10 queued and a 4-byte buffer gives 4,
                             // leaving 6 for the next call.
                             total = ( length >= bytesRead ) ? bytesRead : length;
                             
                             for ( int k = 0; k < total; ++k ) {
                                 Integer val = buff.queue.poll();
                                 if ( val == null ) {
                                     result = total;
                                     break;
                                 }
                                 else
                                 {
                                     buffer[k] = (byte) ( val.intValue() & 0xff );
                                 }
                             }
                             result = total;
                         }
                         else {
                             result = 0;
                         }
                     }
                 }
             }
         }
         return result;
     }
     
     // Alias for PL2303Read
     public int read( int ix, byte[] buffer )
     {
         return PL2303Read( ix, buffer );
     }
     
     
     /*
      *@ Function Name:readBulk
      *@ Function Description:
      *@   device:instance->UsbDeviceInfo
      *@   buffer:instance->byte[]
      *@   length:
      *@ Result   : Integer:totalLength
      */
     private int readBulk( UsbDeviceInfo device, byte[] buffer, int length ) {
         
         // Zero-length requests return -1 before any transfer.
         if ( buffer.length == 0 || length == 0 ) {
             return -1;
         }
         
         byte[] transferBuffer = new byte[MAX_BUFFER_SIZE];
         UsbDeviceConnection hConn = device.getConnection();         // handle to connection
         
         UsbEndpoint ep = device.getBulkEndpoint( true );						/* look for In endpoint */
         // Always asks for a full 4096 bytes, whatever length the caller passed.
         int transfered = hConn.bulkTransfer(ep, transferBuffer, transferBuffer.length, readTimeout);
         
         if ( transfered < 0 ) {
             return transfered;
         }
         
         if ( transfered == 0 ) {
             return 0;
         }
         
         int usbpackets = transfered / 64;
         // Widening a byte to int sign-extends, so bytes 0x80 to 0xFF are queued as -128 to -1.
         // PL2303Read masks with 0xff to get the byte back. XON (17) and XOFF (19) are positive,
         // so the comparisons below see them unchanged.
         if ( ( transfered % 64 ) > 0 )
             usbpackets++;
         
         int k = 0;
         int m = 0;
         for ( int j = 0; j<usbpackets; ++j ) {
             k = j*64;
             for ( int b = 0; b < 64; b++ )
                 transferBuffer[m++] = transferBuffer[k + b];
         }
         int datapos = 0;
         int totalTransferred = 0;
         // Copies min(transfered, length) bytes. With 100 bytes received and length 40, 40 are
         // returned and the other 60 are not kept for a later call.
         while ( ( transfered > 0 ) && ( length > 0 ) ) {
             buffer[datapos] = transferBuffer[datapos];
             totalTransferred ++;
             datapos++;
             transfered--;
             length--;
         }
         
         return totalTransferred;
     }
     
     /*
      *@ Function Name:openSlot
      *@ Function Description:
      *@   index: integer
      *@ Result   : Boolean:result
      */
     private boolean openSlot( int index ) {
         // Runs initDevice and accepts the slot only for chip type 4 or 6. In queue mode it
         // creates a reader when none exists; otherwise it drops any reader reference.
         boolean result = false;
         if ( connected[index] ) {
             UsbDeviceInfo dp = devices[index];
             // initDevice returns 0 only for chip types 4 and 6, so any other chip fails here.
             if ( initDevice( index, dp ) < 0 )
                 return result;
             else if ( ( dp.getChipType() == CHIP_TYPE_4 ) || 
                       ( dp.getChipType() == CHIP_TYPE_6 ) ) {
                 if ( queueEnabled[index] ) {
                     if ( readBuffers[index].reader == null ) {
                         readBuffers[index].reader = new ReaderThread( index, readBuffers[index] );
                     }
                 }
                 else {
                     readBuffers[index].reader = null;
                 }
                 result = true;
             }
         }
         return result;
     }
     
     /*
      *@ Function Name:PL2303OpenDevByDefaultSetting
      *@ Function Description:
      *@   index: instance->Integer
      *@ Result   : boolean:result
      */
     public boolean PL2303OpenDevByDefualtSetting( int index ) {
         // Opens at the 9600 8N1 settings that initDevice writes, and starts the reader when the
         // queue is on. The index must be a connected slot; an already opened slot returns
         // false.
         boolean result = false;
         
         if ( connectedCount == 0 || index < 0 || MAX_DEVICES <= index ) {
             // invalid state or index
         }
         else {
             if ( !connected[index] ) {
                 // Reached for a slot that is in range but not connected; the method still returns
                 // false.
                 Toast.makeText( ctx, "Device already Non-Existed!!!", Toast.LENGTH_SHORT ).show();
             }
             else {
                 UsbDeviceInfo device = devices[index];
                 // If invalid device handle or already opened, nothing is done
                 if ( device == null || device.getDevice() == null ) {
                 }
                 else if ( opened[index] ) {
                 }
                 else {
                     // opened is set before openSlot and is not cleared if it fails, so further
                     // open calls return false until PL2303CloseDeviceByIndex resets it.
                     opened[index] = true;
                     // The only setLine here runs inside initDevice before the reader exists, so a
                     // reader started by this method keeps its 500 ms delay.
                     if (openSlot(index)) {
                         if (queueEnabled[index])
                             startReader(readBuffers[index]);
                         
                         result = true;
                     }
                 }
             }		
         }
         return result;
     }
     /*
      *@ Function Name:PL2303OpenDevByBaudRate
      *@ Function Description:
      *@   index: integer
      *@   baudRate
      *@ Result   : boolean:result
      */
     public boolean PL2303OpenDevByBaudRate( int index, BaudRate baudRate ) {
         // Opens the slot like the default-setting call, then sends the chosen baud rate with 8
         // data bits, 1 stop bit, no parity and no flow control. The reader exists by then, so its
         // delay follows the baud rate.
         boolean result = false;
         
         if ( connectedCount == 0 || index < 0 || MAX_DEVICES <= index) {
             return result;
         }
         // Is device with index connected?
         UsbDeviceInfo device = devices[index];		
         if ( device == null || device.getDevice() == null ) {
             return result;
         }
         if ( opened[index] ) {
             return result;
         }
         // Same rule as the default open: a failed openSlot leaves opened set until the slot is
         // closed.
         opened[index] = true;
         
         if (!openSlot(index))                     // if openSlot failed
             return result;
         
         int res = 0;
         try {
             // If setLine throws, res stays 0 and the open still counts as successful.
             res = setLine(device.getConnection(), index, device.getChipType(),baudRate,
                      DataBits.D8,
                      StopBits.S1,
                      Parity.NONE,
                      FlowControl.OFF);
         }
         catch ( IOException e ) {
             e.printStackTrace();
         }
         
         if ( res < 0 ) {						// if setLine failed
             return result;
         }
         // Clears any XON/XOFF state left from an earlier open of this slot.
         device.setXonXoffEnabled( false );		// clear flag
         
         if ( queueEnabled[index] )               // if queue used
             startReader( readBuffers[index] );    // start read thread
         
         result = true;
         
         return result;
     }
     
     /*
      *@ Function Name:PL2303OpenDevByUARTSetting
      *@ Function Description:
      *@   index: integer
      *@   baudRate
      *@   dataBits
      *@   stopBits
      *@   parity
      *@   flowControl
      *@ Result   : boolean:result
      */
     public boolean PL2303OpenDevByUARTSetting(
             int index,
             BaudRate baudRate,
             DataBits dataBits,
             StopBits stopBits,
             Parity parity,
             FlowControl flowControl) {
         
         
         // initDevice has already sent 9600 8N1 inside openSlot; the second setLine below replaces
         // it with the caller's settings and sets the reader delay.
         boolean result = false;
         
         if ( connectedCount == 0 || index < 0 || MAX_DEVICES <= index) {
             return result;
         }
         
         // Is device with index connected?
         UsbDeviceInfo device = devices[index];		
         if (device == null || device.getDevice() == null) {
             return result;
         }
         
         if (opened[index]) {
             return result;
         }
         opened[index] = true;
         
         if (!openSlot(index)) {						// if openSlot failed
             return result;
         }
         
         int res = 0;
         try {
             res = setLine(device.getConnection(),index,device.getChipType(),baudRate,dataBits,stopBits,parity,flowControl);
         }
         catch ( IOException e ) {
             e.printStackTrace();
         }
         
         if ( res < 0 ) {
             return result;
         }
         
         // The flag must follow the flow control just sent, since ReaderThread and PL2303Write
         // test it.
         if ( flowControl == FlowControl.XONXOFF )
             device.setXonXoffEnabled( true );		// set flag
         else
             device.setXonXoffEnabled( false );
         if ( queueEnabled[ index ] ) {
             startReader(readBuffers[index]);
         }
         result = true;
         
         return result;
     }
     
     // Alias for PL2303OpenDevByUARTSetting
     public boolean OpenDevByUARTSetting(
             int index,
             BaudRate baudRate,
             DataBits dataBits,
             StopBits stopBits,
             Parity parity,
             FlowControl flowControl )
     {
         return PL2303OpenDevByUARTSetting( index, baudRate, dataBits, stopBits, parity, flowControl );
     }
     
     /*
      *@ Function Name:PL2303CloseDeviceByIndex
      *@ Function Description:
      *@   index: integer
      *@ Result   : None
      */
     public void PL2303CloseDeviceByIndex( int index )
     {
         // Only opened and the reader are reset; the connection, claimed interface and connected
         // flag stay, so the same slot can be opened again.
         if ( connectedCount == 0 || index < 0 || MAX_DEVICES <= index) {
             return;
         }
         // Is device with index connected?
         UsbDeviceInfo device = devices[index];		
         if (device == null || device.getDevice() == null) {
             return;
         }
         
         opened[index] = false;
         
         if (queueEnabled[index]) {
             stopReader(readBuffers[index]);
         }
         
         return;
     }
     
     /*
      *@ Function Name:initDevice
      *@ Function Description:
      *@    index: integer
      *@    deviceData:instance->UsbDeviceInfo
      *@ Result   : integer
      */
     private int initDevice( int index, UsbDeviceInfo deviceData ) {
         int result;
         
         // Selects the chip type and runs the setup steps for it, then accepts only chip types 4
         // and 6. It returns the first negative transfer result, or -1 for any other type.
         UsbDeviceConnection hConn = deviceData.getConnection();
         
         // A forced chip type skips all detection and goes straight to initChip.
         if ( deviceData.isChipTypeForced() ) {			/* if forced chipType */
             deviceData.setChipType( CHIP_TYPE_4 );
             result = initChip( hConn );
             if ( result < 0 )
                 return result;					/* failed */
         }
         else {					// if not forced chipType
             // detectChipType returns true only for the HXD mode; every other outcome, including a
             // failed read, runs initChip.
             if ( ! detectChipType( hConn, deviceData ) ) {
                 result = initChip(hConn);
                 if (result < 0) {
                     return result;
                 }
             }
             
             // Byte 13 of the raw device descriptor is the high byte of bcdDevice; a value of 4
             // marks chip type 4 before detectVersion may change it.
             if ( BCD_DEVICE_4 == hConn.getRawDescriptors()[13] ) {  // high byte of bcdDevice
                 deviceData.setChipType( CHIP_TYPE_4 );
             }
             
             result = detectVersion(deviceData);
             if (result < 0) {
                 return result;
             }
             
             // Only HXD devices get the GPIO check, which can mark the device for the register
             // rewrites in PL2303SetupCOMPort.
             if ( deviceData.isHxd() ) {
                 result = checkGpio( deviceData );
                 if ( result < 0 ) {
                     return result;
                 }
             }
             
             // A bcdDevice high byte of 5 runs last and can override what detectVersion chose.
             if ( BCD_DEVICE_5 == hConn.getRawDescriptors()[13] ) {
                 result = checkChipVariant(deviceData);
                 if (result < 0) {
                     return result;
                 }
             }
         }
         
         // Other chip types fall to the -1 result, which openSlot treats as failure.
         if ( ( CHIP_TYPE_4 == deviceData.getChipType() ) ||
              ( CHIP_TYPE_6 == deviceData.getChipType() ) ) {
             int dummy[] = { 0, 0, };
             // Reads registers 0x80 to 0x82 and ignores their data; only a failed read stops the
             // open.
             for ( int j = 0x80; j <= 0x82; ++j ) {
                 dummy = readRegister( hConn, j );
                 if ( dummy[0] < 0 ) {
                     return dummy[0];
                 }
             }
             // Sends 9600 8N1 with no flow control. The slot's reader does not exist yet during an
             // open, so setReaderDelay is skipped.
             try {
                 result = setLine( hConn,index,deviceData.getChipType(),BaudRate.B9600,
                          DataBits.D8,
                          StopBits.S1,
                          Parity.NONE,
                          FlowControl.OFF );
             } catch ( IOException e ) {
                 e.printStackTrace();
             }
             
             if ( result < 0 ) {
                 return result;			/* set line failed */
             }
             // Leaves XON/XOFF handling off to match the flow control just sent.
             deviceData.setXonXoffEnabled( false );
             result = 0;
         }
         else
             result = -1;
         
         return result;
     }
     
     /*
      *@ Function Name:checkChipVariant
      *@ Function Description:
      *@    deviceData:instance->UsbDeviceInfo
      *@ Result   : integer
      */
     private int checkChipVariant( UsbDeviceInfo deviceData ) {
         int result = 0;
         UsbDeviceConnection hConn = deviceData.getConnection();
         
         // Chip type 6 needs all three bits 0x94 set in register 0x94. A read of 0x94 or 0xFF
         // gives type 6, and 0x14 gives type 2.
         int recv[] = readRegister( hConn, 0x94 );
         if ( recv[0] < 0 ) {
             result = recv[0];
         }
         else if ( ( recv[1] & 0x94 ) == 0x94 ) {
             deviceData.setChipType( CHIP_TYPE_6 );
         }
         else {
 			deviceData.setChipType( CHIP_TYPE_2 );
        }
        return result;
    }
    
    /*
     *@ Function Name:detectVersion
     *@ Function Description:
     *@    deviceData:instance->UsbDeviceInfo
     *@ Result   : integer
     *@ Reference: None
     */
    private int detectVersion(UsbDeviceInfo deviceData)
    {
        // Saves register 0x81, writes 0xff to register 1 and reads 0x81 back. If all four low bits
        // read as set, the 0xfa and 0xfb values polled below pick between chip types 4 and 2. Any
        // other read-back gives type 2, and register 1 then gets the saved value back.
        int result;
        int rv[] = new int[2];
        UsbDeviceConnection hConn = deviceData.getConnection();
        
        int res[] = readRegister( hConn, 0x81 );			/* read register 0x81 into res[1], successful if res[0] >= 0 */ 
        if (res[0] < 0) {
            result = res[0];
        }
        else {
            int value81 = res[1];						// save register 0x81 value into value81
            
            res[0] = vendorWrite( hConn, 1, 0xff );	// write vendor command, set vendor register 1 to 0xff 
            if (res[0] < 0) {
                result = res[0];
            }
            else {
				res = readRegister( hConn, 0x81 );		// read vendor register 0x81 
				if ( res[0] < 0 ) {						// if read failed, error 
					result = res[0];
				}
				else {										// otherwise, use read value  
					if ( ( res[1] & 0x0f ) == 0x0f ) {	// check bits 0...3 for value 0xf  
						deviceData.setChipType( CHIP_TYPE_4 );
						
						// pollRegister selects 0xfa through register 4 and returns register 0x83,
						// so rv[0] and rv[1] are the values read for 0xfa and 0xfb.
						res = pollRegister( hConn, 0xfa );
						if (res[0] < 0) {
							return res[0];
						}
						rv[0] = res[1];
						
						res = pollRegister( hConn, 0xfb );		// read reg 0xfb			
						if (res[0] < 0) {
							return res[0];
						}
						rv[1] = res[1];
						
						// The pair (1, 4) or (1, 3) gives type 2. (2, 4), (3, 4) and any other
						// pair keep type 4.
						if ( ( rv[0] == 1 ) && ( rv[1] == 4 ) ) {
							deviceData.setChipType( CHIP_TYPE_2 );	
						}
						else if ( ( rv[0] == 2 ) && ( rv[1] == 4 ) ) {
						}
						else if ( ( rv[0] == 3 ) && ( rv[1] == 4 ) ) {
						}
						else if ( ( rv[0] == 1 ) && ( rv[1] == 3 ) ) {
							deviceData.setChipType( CHIP_TYPE_2 );
						}
					}
					else {
						deviceData.setChipType( CHIP_TYPE_2 );
					}
					res[0] = vendorWrite( hConn, 1, value81 );			// restore value for vendor register 1 
					result = (res[0] < 0) ? res[0] : 0;
				} 
			}
		} 
        
        return result;
    }
    
    /*
     *@ Function Name:checkGpio
     *@ Function Description:
     *@    deviceData:instance->UsbDeviceInfo
     *@ Result   : integer
     */
    private int checkGpio(UsbDeviceInfo deviceData) {
        // Reads register 0x81. If bit 0x08 is set, it writes 0x31 to register 0 and 0x08 to
        // register 1 and marks the device GPIO-configured. It returns the read result or the last
        // write result.
        int result;
        int res[] = new int[2];
        UsbDeviceConnection hConn = deviceData.getConnection();
        
        res = readRegister( hConn, 0x81 );
        if (res[0] < 0) {
            result = res[0];
        }
        else {
            if ( ( res[1] & 0x08 ) == 0x08 ) {
                res[0] = vendorWrite( hConn, 0, 0x31 );
                if (res[0] < 0)
                    return res[0];
                
                res[0] = vendorWrite( hConn, 1, 0x08 );
                if (res[0] < 0)
                    return res[0];
                
                // PL2303SetupCOMPort writes the same two values again after each line setup while
                // this flag is set.
                deviceData.setGpioConfigured( true );
            }
            result = res[0];
        }
        return result;
    }
    
    /*
     *@ Function Name:PL2303SetupCOMPort
     *@ Function Description:
     *@    index: integer
     *@    baudRate
     *@    dataBits
     *@    stopBits
     *@    parity
     *@    flowControl
     *@ Result   : integer:result
     */
    public int PL2303SetupCOMPort
    (
            int index,
            BaudRate baudRate,
            DataBits dataBits,
            StopBits stopBits,
            Parity parity,
            FlowControl flowControl ) throws IOException {
        
        // Results are -1 for bad state or index, -2 when the slot holds no device, -3 when setLine
        // fails, a negative vendorWrite result when the GPIO rewrite fails, and 0 otherwise,
        // including while XOFF pauses sending.
        int result = 0;
        
        if ( connectedCount == 0 || index < 0 ) {
            result = -1;
        }
        else {
            // If device with index is connected
            UsbDeviceInfo device = devices[index];
            // If invalid device handle
            if ( device == null || device.getDevice() == null ) {
                result = -2;
            }
            else {
                // While XOFF pauses sending, no settings are sent and the result stays 0.
                if ( device.isXonXoffEnabled() && !(device.isTxEnabled()) ) {
                    // sending paused by XOFF, nothing is changed
                }
                else {
                    int res;
                    try {
                        res = setLine( device.getConnection(), index, device.getChipType(), baudRate, dataBits, stopBits, parity, flowControl );
                    }
                    catch ( IOException e ) {
                        // A thrown IOException is treated as success, so the XON/XOFF flag and
                        // GPIO rewrite below still run.
                        res = 0;
                        e.printStackTrace();
                    }
                    if ( res < 0 ) {
                        result = -3;
                    }
                    else {
                        if ( flowControl == FlowControl.XONXOFF )
                            device.setXonXoffEnabled( true );							// set flag
                        else
                            device.setXonXoffEnabled( false );
                        
                        // setLine's flow-control step writes vendor registers 0 and 1, so the
                        // values checkGpio set there are written again.
                        if ( device.isGpioConfigured() ) {
                            int wr = vendorWrite( device.getConnection(), 0, 0x31 );
                            if ( wr < 0 )
                                result = wr;
                            else {
                                wr = vendorWrite( device.getConnection(), 1, 0x08 );
                                if ( wr < 0 )
                                    result = wr;
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
    // Alias for PL2303SetupCOMPort
    public int setup(
            int index,
            BaudRate baudRate,
            DataBits dataBits,
            StopBits stopBits,
            Parity parity,
            FlowControl flowControl ) throws IOException {
        // Same arguments, results and IOException as PL2303SetupCOMPort.
        return PL2303SetupCOMPort( index, baudRate, dataBits, stopBits, parity, flowControl );
    }
    
    /*
     *@ Function Name:setLine
     *@ Function Description:
     *@    hConn    ---->object of UsbDeviceConnection
     *@    index    ---->integer
     *@    chiptype ---->UsbDeviceInfo.getChipType();
     *@    baudRate ---->enum
     *@    dataBits ---->enum
     *@    stopBits ---->enum
     *@    parity   ---->enum
     *@    flowControl ---->enum
     *@ Result   : integer: result 
     */
    private int setLine(
            UsbDeviceConnection hConn,
            int index,
            int chiptype,
            BaudRate baudRate,
            DataBits dataBits,
            StopBits stopBits,
            Parity parity,
            FlowControl flowControl ) throws IOException {
        
        int r;
        
        // Reads the current line coding, replaces all seven bytes from the arguments, sends it
        // back, sends SEND_BREAK with value 0, then writes the flow-control registers. It returns
        // the first negative transfer result, -2 for a refused baud rate, or 0. A null connection
        // gives -1.
        if ( hConn == null ) {
            r = -1;
        }
        else {
            
            // A failed GET_LINE_CODING stops the call, so a device that rejects this read cannot
            // be configured here.
            r = hConn.controlTransfer(
                    REQ_CLASS_IN,
                    REQ_GET_LINE_CODING,
                    ZERO_INDEX,
                    ZERO_INDEX,
                    lineCoding,
                    7,
                    ctrlTimeout );                                          // read line coding into lineCoding
            
            if ( r < 0 ) {
                return r;
            }
            
            // byte 0..3
            
            int[] baudRateKeyValues = new int[] {
                    BAUD0,
                    BAUD75,
                    BAUD150,
                    BAUD300,
                    BAUD600,
                    BAUD1200,
                    BAUD1800,
                    BAUD2400,
                    BAUD4800,
                    BAUD9600,
                    BAUD14400,
                    BAUD19200,
                    BAUD38400,
                    BAUD57600,
                    BAUD115200,
                    BAUD230400,
                    BAUD460800,
                    BAUD614400,
                    BAUD921600,
                    BAUD1228800,
                    BAUD2457600,
                    BAUD3000000,
                    BAUD6000000
            };
            
            // Each enum constant picks the entry with its own ordinal, so B9600 (ordinal 9) gives
            // 9600.
            int baud = 0;
            switch ( baudRate ) {
            case B0:
                baud = baudRateKeyValues[0];
                break;
            case B75:
                baud = baudRateKeyValues[1];
                break;
            case B150:
                baud = baudRateKeyValues[2];
                break;
            case B300:
                baud = baudRateKeyValues[3];
                break;
            case B600:
                baud = baudRateKeyValues[4];
                break;
            case B1200:
                baud = baudRateKeyValues[5];
                break;
            case B1800:
                baud = baudRateKeyValues[6];
                break;
            case B2400:
                baud = baudRateKeyValues[7];
                break;
            case B4800:
                baud = baudRateKeyValues[8];
                break;
            case B9600:
                baud = baudRateKeyValues[9];
                break;
            case B14400:
                baud = baudRateKeyValues[10];
                break;
            case B19200:
                baud = baudRateKeyValues[11];
                break;
            case B38400:
                baud = baudRateKeyValues[12];
                break;
            case B57600:
                baud = baudRateKeyValues[13];
                break;
            case B115200:
                baud = baudRateKeyValues[14];
                break;
            case B230400:
                baud = baudRateKeyValues[15];
                break;
            case B460800:
                baud = baudRateKeyValues[16];
                break;
            case B614400:
                baud = baudRateKeyValues[17];
                break;
            case B921600:
                baud = baudRateKeyValues[18];
                break;
            case B1228800:
                baud = baudRateKeyValues[19];
                break;
            case B2457600:
                baud = baudRateKeyValues[20];
                break;
            case B3000000:
                baud = baudRateKeyValues[21];
                break;
            case B6000000:
                baud = baudRateKeyValues[22];
                break;
            default:
                return -2;
            }
            // Only chip type 0 is limited; for it B2457600 and faster give -2 before anything is
            // written.
            if ( ( baud > MAX_BAUD_LEGACY ) && ( 0 == chiptype ) ) {
                return -2;      /* chip type 0 does not support speeds above MAX_BAUD_LEGACY */
            }

            // The delay is set before the new coding is sent, and it is not undone if a later
            // transfer fails.
            if ( readBuffers[index].reader != null )	// if reader thread used, provide throughput-adequate loop delay
                 setReaderDelay( readBuffers[index], baudRate );

            // 115200 is 0x0001C200, so bytes 0 to 3 become 0x00, 0xC2, 0x01 and 0x00; 9600 gives
            // 0x80, 0x25, 0x00 and 0x00.
            lineCoding[0] = ( byte ) ( baud & 0xff );		// baud value, 4 bytes, lsb first
            lineCoding[1] = ( byte ) ( ( baud >> 8 ) & 0xff );
            lineCoding[2] = ( byte ) ( ( baud >> 16 ) & 0xff );
            lineCoding[3] = ( byte ) ( ( baud >> 24 ) & 0xff );

            // byte [4]

            switch ( stopBits ) {
            case S1:
                lineCoding[4] = 0;	
                break;
            case S2:
                lineCoding[4] = 2;	
                break;
            default:
                return -3;	
            }

            // byte [5]

            switch ( parity ) {
            case NONE:
                lineCoding[5] = 0;	
                break;
            case ODD:
                lineCoding[5] = 1;	
                break;
            case EVEN:
                lineCoding[5] = 2;	
                break;
            default:
                return -4;	
            }

            // byte [6]

            switch ( dataBits ) {
            case D5:
                lineCoding[6] = 5;	
                break;
            case D6:
                lineCoding[6] = 6;	
                break;
            case D7:
                lineCoding[6] = 7;	
                break;
            case D8:
                lineCoding[6] = 8;	
                break;
            default:
                return -5;	
            }

            // Sends the seven bytes with SET_LINE_CODING; interface 0 is the wIndex.
            r = hConn.controlTransfer(
                    REQ_CLASS_OUT,
                    REQ_SET_LINE_CODING,
                    ZERO_INDEX,
                    ZERO_INDEX,
                    lineCoding,
                    7,
                    ctrlTimeout );	

            if ( r < 0 ) {
                return r;
            }

            // CDC SEND_BREAK (request 0x23) with wValue 0, so no break, is sent after the coding
            // and before the flow-control writes.
            r = hConn.controlTransfer(
                    REQ_CLASS_OUT,
                    REQ_SEND_BREAK,
                    ZERO_INDEX,
                    ZERO_INDEX,
                    null,
                    0,
                    ctrlTimeout );	
            if ( r < 0 ) {
                return r;
            }
            // Each mode writes vendor registers 0, 1 and 2 in that order and stops at the first
            // failure. The values are 0, 0, 0x44 for OFF; 0x61, 0, 0x44 for RTSCTS; 0x49, 0x05,
            // 0x44 for DTRDSR; 0x69, 0x07, 0x44 for RTSCTSDTRDSR; and 0xc1, 0, 0x44 for XONXOFF.
            switch ( flowControl ) {
            case OFF: {
                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0000, 0, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                }

                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0001, 0, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                }

                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0002, 0x44, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                } 
            }
                break;
            case RTSCTS: {
                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0000, 0x61, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                }

                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0001, 0, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                }

                r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0002, 0x44, null, 0, ctrlTimeout);
                if (r < 0) {
                    return r;
                }
            }
                break;
            // No register is written, so the earlier flow-control settings stay as they were.
            case RFRCTS:
                break;

            case DTRDSR: {
                // Chips other than type 4 get no writes in this mode and the call still returns 0.
                if (CHIP_TYPE_4 == chiptype) {

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0000, 0x49, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0001, 0x05, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0002, 0x44, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }
                }
            }
                break;
            case RTSCTSDTRDSR: {
                if (CHIP_TYPE_4 == chiptype) {

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0000, 0x69, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0001, 0x07, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }

                    r = hConn.controlTransfer(REQ_VENDOR_OUT, REQ_VENDOR_CMD, 0x0002, 0x44, null, 0, ctrlTimeout);
                    if (r < 0) {
                        Log.d(TAG, "fail to setup");
                        return r;
                    }
                }
            }
                break;
            case XONXOFF:
                r = hConn.controlTransfer(REQ_VENDOR_OUT,REQ_VENDOR_CMD, 0x0000, 0xc1, null, 0, ctrlTimeout);
                if (r < 0) {
                    Log.d(TAG, "fail to setup");
                    return r;
                }
                r = hConn.controlTransfer(REQ_VENDOR_OUT,REQ_VENDOR_CMD, 0x0001, 0x00, null, 0, ctrlTimeout);
                if (r < 0) {
                    Log.d(TAG, "fail to setup");
                    return r;
                }
                r = hConn.controlTransfer(REQ_VENDOR_OUT,REQ_VENDOR_CMD, 0x0002, 0x44, null, 0, ctrlTimeout );
                if (r < 0) {
                    Log.d(TAG, "fail to setup");
                    return r;
                }
                break;
            
            default:
                return -6;
            }
            // Every step succeeded, so the result is reset from the last transfer's return value
            // to 0.
            r = 0;
        }                                   

        return r;

    }

    /*
     *@ Function Name:debugLog
     *@ Function Description:
     *@   object: instance->Object
     *@ Result   : None
     */
    private static void debugLog( Object object ) {
        // Wraps the text in ">==< " and " >==<" markers under its own log tag, separate from TAG.
        Log.d( "PL2303Multi_USB", ">==< " + object.toString() + " >==<" );
    }

    /*
     *@ Function Name:PL2303Device_IsSupportChip
     *@ Function Description:
     *@    index: instance->integer
     *@ Result   : boolean
     */
    public boolean PL2303Device_IsSupportChip( int index ) {
        // True for the same two chip types that openSlot accepts.
        UsbDeviceInfo dp = devices[index];
        return ( ( CHIP_TYPE_4 == dp.getChipType() ) || ( CHIP_TYPE_6 == dp.getChipType() ) );
    }

    /*
     *@ Function Name:toHex
     *@ Function Description:
     *@   n: instance->Integer
     *@ Result   : String: String(itemArray)
     */
    private String toHex( int n )
    {
        // Builds two lowercase hex digits from the low byte of n, so 0x1A5 gives "a5".
        char[] itemArray = new char[] 
                                    {
                Character.forDigit( ( n >> 4 ) & 0xf, 16 ), Character.forDigit( n & 0xf, 16 ),
                                    };

        return new String( itemArray );
    }

    /*
     *@ Function Name:digestHex
     *@ Function Description: SHA-512 digest of the whole array as hex
     *@   data: instance->byte[]
     *@ Result   : String: buffer.toString()
     */
    private static String digestHex( byte[] data, int len )
    {
        StringBuffer buffer = null;
        try
        {
            // SHA-512 gives 64 bytes, so the result is 128 uppercase hex characters.
            MessageDigest digest = MessageDigest.getInstance( "SHA-512" );
            digest.reset();
            byte[] result = digest.digest( data );
            buffer = new StringBuffer();
            for ( byte b : result )
            {
                buffer.append( String.format( "%02X", b ) );
            }
        }
        catch ( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /*
     *@ Function Name:vendorWrite
     *@ Function Description:
     *@   hConn: instance->UsbDeviceConnection
     *@   value: integer
     *@   index: integer
     *@ Result   : Integer: result
     */
    private int vendorWrite( UsbDeviceConnection hConn, int value, int index )
    {
        // A single vendor OUT request with no data stage: value selects the register and index
        // carries the data. It returns the controlTransfer result, or -1 for a null connection.
        int result;

        if ( hConn == null )
        {
            result = -1;
        }
        else
        {
            result = hConn.controlTransfer( 
                    REQ_VENDOR_OUT,		/* USB request type */ 
                    REQ_VENDOR_CMD,		/* USB request      */
                    value,				/* request value    */
                    index,				/* wIndex           */
                    null,				/* (no) data buffer */
                    0,					/* (no) data length */
                    ctrlTimeout );		/* timeout          */            
        }

        return result;
    }

    /*
     *@ Function Name:readRegister
     *@ Function Description:
     *@   hConn: UsbDeviceConnection
     *@   value: integer
     *@ Result   : Integer: data[2]
     */
    private int[] readRegister( UsbDeviceConnection hConn, int value )
    {
        int result;

        // data[0] holds the transfer result and data[1] the byte read. The byte is widened with
        // its sign, so values from 0x80 up come back negative, and tests of low bits still see the
        // same bits. On failure data[1] stays 0.
        int data[] = new int[2];							/* return value */
        data[0] = 0;

        byte buffer[] = new byte[1];

        if ( hConn == null )
        {
            result = -1;
            data[0] = result;
        }
        else
        {
            result = hConn.controlTransfer( REQ_VENDOR_IN,	/* int requestType   */
                    REQ_VENDOR_CMD,							/* int request       */
                    value,									/* int value         */
                    0,										/* int index         */
                    buffer,									/* byte[] buffer     */
                    buffer.length,							/* int length        */
                    ctrlTimeout );							/* int timeout       */
            data[0] = result;

            if ( result >= 0 )
            {
                data[1] = buffer[0];						/* get first byte */
            }
        }

        return data;
    }

    /**
     * Selects val through register 4 and returns register 0x83 in res[1]. On any failure the
     * returned res[0] is negative, and res[1] should not be used.
     */
    private int[] pollRegister(UsbDeviceConnection hConn, int val) {
        
        // read 0x84
        int res[] = readRegister( hConn, 0x84 );
        
        // Each step runs only when the one before it succeeded, and the array from the failing
        // step is what is returned.
        if ( res[0] >= 0 )
        {
            // write 04 val
            res[0] = vendorWrite( hConn, 4, val );
            
            if ( res[0] >= 0 )
            {
                // read 0x84
                res = readRegister( hConn, 0x84 );
                
                if ( res[0] >= 0 )
                {
                    // read 0x83, its value is returned in res[1]
                    res = readRegister( hConn, 0x83 );
                }
            }
        }
        
        return res;
    }

    /**
     * Twice, for modes 0 and 1, it reads 0x84, writes the mode to register 4, reads 0x84 again and
     * keeps register 0x83. Any failed transfer sets HXD off and returns false.
     */
    private boolean detectChipType( UsbDeviceConnection hConn, UsbDeviceInfo deviceData )
    {
        boolean result = false;
 		int mode = MODE_NONE;								/* mode not detected */ 

		int r132[];
		int r131[];
		int rv[] = new int[2];

		for ( int modeIt = 0; modeIt < 2; modeIt++ )		/* for first 0, then 1 */
        {
			r132 = readRegister( hConn, 0x84 );
            if ( r132[0] < 0 )
            {
                deviceData.setHxd( false );
                return result;
            }

			r132[0] = vendorWrite( hConn, 4, modeIt );	/* write register 4 with either mode 0 or 1, accordingly */ 
            if ( r132[0] < 0 )
            {
                deviceData.setHxd( false );
                return result;
            }
            int[] temp = readRegister( hConn, 0x84 );
            if ( temp[0] < 0 )
            {
                deviceData.setHxd( false );
                return result;
            }
            r131 = readRegister( hConn, 0x83 );

            if ( r131[0] < 0 )
            {
                deviceData.setHxd( false );
                return result;
            }
            rv[modeIt] = r131[1];
        }

        // Only the pair 0x7b then 0x06 means HXD; any other pair, such as 0x7b then 0x07, is
        // MODE_OTHER.
        if ( ( rv[0] == 0x7b ) && ( rv[1] == 0x06 ) )
        {
            mode = MODE_HXD;
        }
        else
        {
            mode = MODE_OTHER;
        }
        deviceData.setHxd( mode == MODE_HXD );

		result=deviceData.isHxd();
        return result;
    }

    /*
     *@ Function Name:initChip
     *@ Function Description:
     *@   hConn: -> UsbDeviceConnection
     *@ Result   : Integer: result
     *@ Reference: None
     */
    private int initChip(UsbDeviceConnection hConn) {
        // Writes 0 to registers 0x0808 and 0x0909, then 1, 0 and 0x44 to registers 0 to 2, then
        // reads 0x80 to 0x82. It stops at the first failure and otherwise returns the last read's
        // result.
        int index;

        int values[] = new int[] { 1, 0, 0x44 };	/* values written to vendor registers 0..2 */
        int dummy[] = new int[2];					/* dummy[0] = result, result >= 0 on success */

        dummy[0] = vendorWrite( hConn, REG_INIT_A, 0 );			/* write 0 into register 0x0808 */ 
        if ( dummy[0] < 0 )
        {
            return dummy[0];
        }
        dummy[0] = vendorWrite( hConn, REG_INIT_B, 0 );			/* write 0 into register 0x0909 */ 
        if ( dummy[0] < 0 )
        {
            return dummy[0];
        }
        for ( index = 0; index <= 2; index++ )
        {
            dummy[0] = vendorWrite( hConn, index, values[index] );
            if ( dummy[0] < 0 )
            {
                return dummy[0];
            }
        }
        for ( index = 0x80; index <= 0x82; index++)					/* read registers 0x80 to 0x82 and ignore data */
        {
            dummy = readRegister( hConn, index );
            if ( dummy[0] < 0 )
            {
                return dummy[0];
            }
        }
        return dummy[0];
    }

    /*
     *@ Function Name:PL2303Device_SetCommTimeouts
     *@ Function Description:
     *@   TimeoutConstant: integer
     *@ Result   : boolean: false for a negative value, else true
     *@ Reference: None
     */
    public boolean PL2303Device_SetCommTimeouts(int TimeoutConstant) {
 
		// timeout value must not be negative
        if (TimeoutConstant < 0) {
            return false;
        }
        readTimeout=TimeoutConstant;// default timeout is 100 milliseconds
        // ctrlTimeout keeps its value. A value of 0 reaches bulkTransfer, which the platform
        // treats as no timeout.
        writeTimeout=TimeoutConstant;
        return true;
    }

    /*
     *@ Function Name:PL2303Device_GetCommTimeouts
     *@ Function Description: the timeout is not passed back to the caller
     *@   TimeoutConstant: integer
     *@ Result   : boolean: true
     *@ Reference: None
     */
    public boolean PL2303Device_GetCommTimeouts(int TimeoutConstant) {
        TimeoutConstant = writeTimeout;
        return true;
    }

    /*
     *@ Function Name:PL2303Device_GetSerialNumber
     *@ Function Description:
     *@   index: integer
     *@ Result   : String: serial
     *@ Reference: None
     */
    public String PL2303Device_GetSerialNumber(int index)
    {
        // Gives null rather than "" for bad state or an empty slot, unlike PL2303getSerialByIndex.
        String serial = null;
        if ((connectedCount == 0) || (index < 0))
        {
            return serial;
        }

        UsbDeviceInfo device = devices[index];		// If device with index is connected
        if ((device == null) || (device.getDevice() == null))
        {
            return serial;
        }
        UsbDeviceConnection uc = device.getConnection();
        if (uc != null)
        {
            serial = uc.getSerial();
        }

        return serial;
    }


    /*PL2303_TB feature functions******************************************************************************************/

    /*
     *@ Function Name:PL2303TB_Set_PWM
     *@ Function Description:
     *@   index: integer
     *@   PWM_IO_Num: integer, 0 ~ 3 for PWM0 ~ PWM3
     *@   Frequency_value: byte
     *@   Duty_value: byte
     *@ Result   : integer: 0 on success
     *@ Reference: None
     */
    public int PL2303TB_Set_PWM(int index, int PWM_IO_Num, byte Frequency_value, byte Duty_value) {
        // Packs the duty byte above the frequency byte and writes the pair to register 0x10 to
        // 0x13 for PWM0 to PWM3. It returns 0 on success, -1 for bad state or an unknown PWM
        // number, -2 for an empty slot, or the failing write's result.
        int result = -1;
        int regDAT;
        int res[] = new int[2];
        if ((connectedCount == 0) || (index < 0))
        {
            result = -1;
            return result;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();
        if (uc == null)
        {
            result = -1;
            return result;
        }

        // Both bytes are masked to 0 to 255 first; duty 0x80 with frequency 0x10 gives 0x8010.
        regDAT = (Duty_value & 0xFF) << 8;
        regDAT += (Frequency_value & 0xFF);

        switch (PWM_IO_Num)
        {
            case 0:
                // Only PWM0 writes 0 to register 2 first, as PL2303TB_Enable_GPIO does for GPIO 6,
                // 7 and 9.
                res[0] = vendorWrite(uc, 0x02, 0x00);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                res[0] = vendorWrite(uc, 0x10, regDAT);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            case 1:
                res[0] = vendorWrite(uc, 0x11, regDAT);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            case 2:
                res[0] = vendorWrite(uc, 0x12, regDAT);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            case 3:
                res[0] = vendorWrite(uc, 0x13, regDAT);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            default:
                return result;
        }
        result = 0;
        return result;
    }
    /*
     *@ Function Name:PL2303TB_Enable_GPIO
     *@ Function Description:
     *@   index: integer
     *@   GPIO_Num: integer
     *@   Enable: boolean
     *@ Result   : integer: 0 on success
     *@ Reference: None
     */
    public int PL2303TB_Enable_GPIO(int index, int GPIO_Num, boolean Enable)
    {
        // Sets or clears bit GPIO_Num (0 to 11) of the value kept for GPIO_TB_12, keeps the new
        // value and writes it to register 0x0E. For example, enabling GPIO 9 on a stored 0x0001
        // writes 0x0201. For GPIO 6, 7 and 9, register 2 is written with 0 first. Numbers outside
        // 0 to 11 return -1 without the 0x0E write.
        int result = -1;
        int res[] = new int[2];
        if ((connectedCount == 0) || (index < 0))
        {
            result = -1;
            return result;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();
        if (uc == null)
        {
            result = -1;
            return result;
        }

        int gpio, new_gpio;
        if ((GPIO_Num == 6) || (GPIO_Num == 7) || (GPIO_Num == 9))
        {
            res[0] = vendorWrite(uc, 0x02, 0x00);
            if (res[0] < 0)
            {
                result = res[0];
                return result;
            }
        }

        /* prepare device register */
        gpio = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_TB_12);
        // The starting value is the one cached in UsbDeviceInfo, not a register read, so it
        // reflects only earlier calls made through this object.
        switch (GPIO_Num)
        {
            case 0:
                if (Enable == true)
                    new_gpio = gpio | 0x0001;
                else
                    new_gpio = gpio & ~0x0001;
                break;
            case 1:
                if (Enable == true)
                    new_gpio = gpio | 0x0002;
                else
                    new_gpio = gpio & ~0x0002;
                break;
            case 2:
                if (Enable == true)
                    new_gpio = gpio | 0x0004;
                else
                    new_gpio = gpio & ~0x0004;
                break;
            case 3:
                if (Enable == true)
                    new_gpio = gpio | 0x0008;
                else
                    new_gpio = gpio & ~0x0008;
                break;
            case 4:
                if (Enable == true)
                    new_gpio = gpio | 0x0010;
                else
                    new_gpio = gpio & ~0x0010;
                break;
            case 5:
                if (Enable == true)
                    new_gpio = gpio | 0x0020;
                else
                    new_gpio = gpio & ~0x0020;
                break;
            case 6:
                if (Enable == true)
                    new_gpio = gpio | 0x0040;
                else
                    new_gpio = gpio & ~0x0040;
                break;
            case 7:
                if (Enable == true)
                    new_gpio = gpio | 0x0080;
                else
                    new_gpio = gpio & ~0x0080;
                break;
            case 8:
                if (Enable == true)
                    new_gpio = gpio | 0x0100;
                else
                    new_gpio = gpio & ~0x0100;
                break;
            case 9:
                if (Enable == true)
                    new_gpio = gpio | 0x0200;
                else
                    new_gpio = gpio & ~0x0200;
                break;
            case 10:
                if (Enable == true)
                    new_gpio = gpio | 0x0400;
                else
                    new_gpio = gpio & ~0x0400;
                break;
            case 11:
                if (Enable == true)
                    new_gpio = gpio | 0x0800;
                else
                    new_gpio = gpio & ~0x0800;
                break;
            default:
                return result;
        }
        // Keep and write new scratch register

        device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_TB_12, new_gpio);
        res[0] = vendorWrite(uc, 0x0E, new_gpio);
        if (res[0] < 0)
        {
            result = res[0];
            return result;
        }
        result = 0;
        return result;
    }
    /*
     *@ Function Name:PL2303HXD_Enable_GPIO
     *@ Function Description:
     *@   index: integer
     *@   GPIO_Num: integer
     *@   Enable: boolean
     *@ Result   : integer: 0 on success
     *@ Reference: None
     */
    public int PL2303HXD_Enable_GPIO(int index, int GPIO_Num, boolean Enable)
    {
        // GPIO 0 and 1 read register 0x81, change bit 4 or 5 and write the result to register 1.
        // GPIO 2 to 7 change bit pairs in cached values written to 0x0C or 0x06. It returns 0 on
        // success, -1 for bad state or an unknown number, -2 for an empty slot, or the failing
        // transfer's result.
        int result = -1;
        UsbDeviceInfo device = null;
        int[] res = new int[2];

        if ((connectedCount == 0) || (index < 0))
        {
            result = -1;
            return result;
        }

        device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();
        switch (GPIO_Num)
        {
            case 0:
                /* enable GPIO0 for output,bit4 of register 0x81 */

                res = readRegister(uc, 0x81);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                if (Enable == true)
                {
                    // Sets bit 4 of the value read from 0x81 and writes it to register 1, the same
                    // read and write pairing detectVersion uses.
                    res[1] = res[1] | 0x10;	//0001 0000
                }
                else
                {
                    res[1] = res[1] & (~0x10);//1110 1111
                }
                res[0] = vendorWrite(uc, 0x01, res[1]);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                result = 0;
                break;
            case 1:
                /* enable GPIO1 for output,bit5 of register 0x81 */

                res = readRegister(uc, 0x81);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                if (Enable == true)
                {
                    res[1] = res[1] | 0x20;	//0010 0000
                }
                else
                {
                    res[1] = res[1] & (~0x20);//1101 1111
                }
                res[0] = vendorWrite(uc, 0x01, res[1]);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                result = 0;
                break;
            case 2:
                /* select GPIO 2/3 function for GPIO mode by scratch register,bit[0:1] */

                int gpio2X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_23);

                // GPIO 2 and 3 share the cached GPIO_23 value, so each case changes only its own
                // bit pair and keeps the other's bits.
                int new_gpio2X = 0;
                if (Enable == true)
                {
                    new_gpio2X = gpio2X | 0x03;
                }
                else
                {
                    new_gpio2X = gpio2X & (~0x03);
                }

                /* Write new scratch register */

                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_23, new_gpio2X);
                res[0] = vendorWrite(uc, 0x0C, new_gpio2X);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                result = 0;
                break;
            case 3:
                /* select gpio 2/3 function for GPIO mode by scratch register,bit[2:3] */

                int gpio3X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_23);
                int new_gpio3X = 0;
                if (Enable == true)
                {
                    new_gpio3X = gpio3X | 0x0C;//0000 1100
                }
                else
                {
                    new_gpio3X = gpio3X & (~0x0C);//1111 0011
                }

                /* write new scratch register */

                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_23, new_gpio3X);
                res[0] = vendorWrite(uc, 0x0C, new_gpio3X);
                if (res[0] < 0)
                {
                    result = res[0];
                    break;
                }
                result = 0;
                break;
            case 4:
                /* select gpio 4/5/6/7 function for GPIO mode by scratch register,bit[0:1] */

                int gpio4X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567);
                int new_gpio4X = 0;
                if (Enable == true)
                {
                    new_gpio4X = gpio4X | 0x03;//0000 0011
                }
                else
                {
                    new_gpio4X = gpio4X & (~0x03);//1111 1100
                }
                /* write new scratch register */
                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567, new_gpio4X);
                // GPIO 4 to 7 each own two bits of the shared GPIO_4567 value written to register
                // 0x06: bits 0 to 1, 2 to 3, 4 to 5 and 6 to 7.
                res[0] = vendorWrite(uc, 0x06, new_gpio4X);
                result = (res[0] < 0) ? res[0] : 0;
                break;
            case 5:
                /* select gpio 4/5/6/7 function for GPIO mode by scratch register,bit[2:3] */

                int gpio5X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567);
                int new_gpio5X = 0;
                if (Enable == true)
                {
                    new_gpio5X = gpio5X | 0x0C;//0000 1100
                }
                else
                {
                    new_gpio5X = gpio5X & (~0x0C);//1111 0011
                }
                /* write new scratch register */
                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567, new_gpio5X);
                res[0] = vendorWrite(uc, 0x06, new_gpio5X);
                result = (res[0] < 0) ? res[0] : 0;
                break;
            case 6:
                /* select gpio 4/5/6/7 function for GPIO mode by scratch register,bit[4:5] */

                int gpio6X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567);
                int new_gpio6X = 0;
                if (Enable == true)
                {
                    new_gpio6X = gpio6X | 0x30;//0011 0000
                }
                else
                {
                    new_gpio6X = gpio6X & (~0x30);//1100 1111
                }
                /* write new scratch register */
                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567, new_gpio6X);
                res[0] = vendorWrite(uc, 0x06, new_gpio6X);
                result = (res[0] < 0) ? res[0] : 0;
                break;
            case 7:
                /* select gpio 4/5/6/7 function for GPIO mode by scratch register,bit[6:7] */

                int gpio7X = device.getGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567);
                int new_gpio7X = 0;
                if (Enable == true)
                {
                    new_gpio7X = gpio7X | 0xC0;//1100 0000
                }
                else
                {
                    new_gpio7X = gpio7X & (~0xC0);//0011 1111
                }
                /* write new scratch register */
                device.setGpioEnable(UsbDeviceInfo.GPIOPin.GPIO_4567, new_gpio7X);
                res[0] = vendorWrite(uc, 0x06, new_gpio7X);
                result = (res[0] < 0) ? res[0] : 0;
                break;
            default:
                break;
        }
        return result;
    }
    /*
     *@ Function Name:PL2303TB_Set_GPIO_Value
     *@ Function Description:
     *@   index: integer
     *@   GPIO_Num: integer
     *@   val: integer
     *@ Result   : integer: result
     *@ Reference: None
     */
    public int PL2303TB_Set_GPIO_Value(int index, int GPIO_Num, int val)
    {
        // Reads register 0x8F, then writes register 0x0F with only the chosen GPIO's bit. It
        // returns 0 on success, -1 for bad state or a number outside 0 to 11, -2 for an empty
        // slot, or the failing transfer's result.
        int result = 0;
        if ((connectedCount == 0) || (index < 0))
        {
            result = -1;
            return result;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();
        if (uc == null)
        {
            result = -1;
            return result;
        }

        int reg;
        int res[] = new int[2];


        //get current value
        res = readRegister(uc, 0x8F);
        // Only a failed read is acted on; the value read is not used below.
        if (res[0] < 0)
        {
            result = res[0];
            return result;
        }
        switch (GPIO_Num)
        {
            case 0:
                if (val == 1)
                {
                    reg = (0x0001);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 1:
                if (val == 1)
                {
                    reg = (0x0002);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 2:
                if (val == 1)
                {
                    reg = (0x0004);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 3:
                if (val == 1)
                {
                    reg = (0x0008);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 4:
                if (val == 1)
                {
                    reg = (0x0010);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 5:
                if (val == 1)
                {
                    reg = (0x0020);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 6:
                if (val == 1)
                {
                    reg = (0x0040);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 7:
                if (val == 1)
                {
                    reg = (0x0080);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 8:
                if (val == 1)
                {
                    reg = (0x0100);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 9:
                if (val == 1)
                {
                    reg = (0x0200);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 10:
                if (val == 1)
                {
                    reg = (0x0400);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            case 11:
                if (val == 1)
                {
                    reg = (0x0800);
                }
                else
                {
                    reg = (0x0000);
                }
                break;
            default:
                return -1;
        }

        // reg holds only the chosen bit, so GPIO 3 set to 1 writes 0x0008, and any val other than
        // 1 writes 0.
        res[0] = vendorWrite(uc, 0x0f, reg);
        if (res[0] < 0)
        {
            result = res[0];
            return result;
        }
        result = 0;
        return result;
    }
    /*
     *@ Function Name:PL2303HXD_Set_GPIO_Value
     *@ Function Description:
     *@   index: integer
     *@   GPIO_Num: integer
     *@   val: integer
     *@ Result   : integer: result
     *@ Reference: None
     */
    public int PL2303HXD_Set_GPIO_Value(int index, int GPIO_Num, int val)
    {
        // GPIO 0 and 1 are bits 6 and 7 of 0x81, written through register 1. GPIO 2 and 3 are bits
        // 0 and 1 of 0x8d, written through 0x0d. GPIO 4 to 7 are bits 0 to 3 of a cached value
        // written to 0x07. Only val 1 sets a bit; every other value clears it.
        int result = -1;
        UsbDeviceInfo device = null;
        int[] res = new int[2];

        if ((connectedCount == 0) || (index < 0))
        {
            result = -1;
            return result;
        }

        device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();

        int reg;
        switch (GPIO_Num)
        {
            case 0:
                /* set GPIO0 value, bit6 of register 0x81 */

                res = readRegister(uc, 0x81);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }

                if (val == 1)
                {
                    // A read of 0x81 returning 0x10 with val 1 writes 0x50 to register 1.
                    reg = (res[1] | 0x40);	//0100 0000
                }
                else
                {
                    reg = (res[1] & (~0x40));		//1011 1111
                }
                res[0] = vendorWrite(uc, 0x01, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                result = 0;
                break;
            case 1:
                /* set GPIO1 value, bit7 of register 0x81 */

                res = readRegister(uc, 0x81);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                if (val == 1)
                {
                    reg = (res[1] | 0x80);	//1000 0000
                }
                else
                {
                    reg = (res[1] & (~0x80));		//0111 1111
                }
                res[0] = vendorWrite(uc, 0x01, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                result = 0;
                break;
            case 2:
                /* set GPIO2 value, bit0 of register 0x8d */
                res = readRegister(uc, 0x8d);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                if (val == 1)
                {
                    reg = (res[1] | 0x01);//0000 0001
                }
                else
                {
                    reg = (res[1] & (~0x01));//1111 1110
                }
                res[0] = vendorWrite(uc, 0x0d, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                result = 0;
                break;
            case 3:
                /* set GPIO3 value, bit1 of register 0x8d */
                res = readRegister(uc, 0x8d);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                if (val == 1)
                {
                    reg = (res[1] | 0x02);//0000 0010
                }
                else
                {
                    reg = (res[1] & (~0x02));//1111 1101
                }
                res[0] = vendorWrite(uc, 0x0d, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                result = 0;
                break;
            case 4:
                /* set GPIO 4/5/6/7 value by register 0x07, bit0 */
                int current;

                //get current value
                current = device.getGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567);

                // The value comes from the cache, not the device; a cached 0x05 with GPIO 5 set
                // high becomes 0x07 once the case below runs.
                if (val == 1)
                {
                    reg = current | 0x01;
                }
                else
                {
                    reg = current & (~0x01);
                }
                // Write new scratch register

                device.setGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567, reg);
                res[0] = vendorWrite(uc, 0x07, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                // Leaves the switch with result still -1, and the shared assignment after the
                // switch sets it to 0.
                break;
            case 5:
                /* set GPIO 4/5/6/7 value by register 0x07, bit1 */
                //get current value
                current = device.getGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567);

                if (val == 1)
                {
                    reg = current | 0x02;//0000 0010
                }
                else
                {
                    reg = current & (~0x02);//1111 1101
                }
                // Write new scratch register
                device.setGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567, reg);
                res[0] = vendorWrite(uc, 0x07, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            case 6:
                /* set GPIO 4/5/6/7 value by register 0x07, bit2 */
                //get current value
                current = device.getGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567);

                if (val == 1)
                {
                    reg = current | 0x04;//0000 0100
                }
                else
                {
                    reg = current & (~0x04);//1111 1011
                }
                // Write new scratch register
                device.setGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567, reg);
                res[0] = vendorWrite(uc, 0x07, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            case 7:
                /* set GPIO 4/5/6/7 value by register 0x07, bit3 */
                //get current value
                current = device.getGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567);

                if (val == 1)
                {
                    reg = current | 0x08;//0000 1000
                }
                else
                {
                    reg = current & (~0x08);//1111 0111
                }
                // Write new scratch register
                device.setGpioValue(UsbDeviceInfo.GPIOPin.GPIO_4567, reg);
                res[0] = vendorWrite(uc, 0x07, reg);
                if (res[0] < 0)
                {
                    result = res[0];
                    return result;
                }
                break;
            default:
                return result;
        }
        result = 0;
        return result;
    }

    /*
     *@ Function Name:PL2303HXD_Get_GPIO_Value
     *@ Function Description:
     *@   index: integer
     *@   GPIO_Num: integer
     *@ Result   : Integer: res[2]
     *@ Reference: None
     */
    public int[] PL2303HXD_Get_GPIO_Value(int index, int GPIO_Num)
    {
        UsbDeviceInfo device = null;
        int[] res = new int[] 
                               { 
                0,    /* = result,on failure result < 0                    */ 
                0,    /* = value,1: GPIO is high, 0: GPIO is low           */ 
                               };

        if ((connectedCount == 0) || (index < 0))
        {
            res[0] = -1;
            return res;
        }

        device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null))
        {
            res[0] = -2;
            return res;
        }
        UsbDeviceConnection uc = device.getConnection();

        // GPIO 0 and 1 read bits 6 and 7 of 0x81, GPIO 2 and 3 bits 0 and 1 of 0x8d, and GPIO 4 to
        // 7 bits 0 to 3 of 0x87. res[1] is turned into 1 or 0.
        switch (GPIO_Num)
        {
            case 0:
                /* bit6 of register 0x81 */
                res = readRegister(uc, 0x81);
                // On a failed read res[1] stays 0 from readRegister, so res[0] must be checked
                // before using it.
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x40) == 0x40)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 1:
                /* bit7 of register 0x81 */
                res = readRegister(uc, 0x81);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x80) == 0x80)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 2:
                /* bit0 of register 0x8d */
                res = readRegister(uc, 0x8d);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x01) == 0x01)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 3:
                /* bit1 of register 0x8d */
                res = readRegister(uc, 0x8d);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x02) == 0x02)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 4:
                /* bit0 of register 0x87 */
                res = readRegister(uc, 0x87);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x01) == 0x01)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 5:
                /* bit1 of register 0x87 */
                res = readRegister(uc, 0x87);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x02) == 0x02)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 6:
                /* bit2 of register 0x87 */
                res = readRegister(uc, 0x87);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x04) == 0x04)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            case 7:
                /* bit3 of register 0x87 */
                res = readRegister(uc, 0x87);
                if (res[0] >= 0)
                {
                    if ((res[1] & 0x08) == 0x08)
                    {
                        res[1] = 1;
                    }
                    else
                    {
                        res[1] = 0;
                    }
                }
                break;
            default:
                res[0] = -1;
                break;
        }
        return res;
    }

    /*
     *@ Function Name:PL2303HXD_SetDTR
     *@ Function Description:
     *@   index: integer
     *@   state: boolean
     *@ Result   : Integer: result
     *@ Reference: None
     */
    public int PL2303HXD_SetDTR(int index, boolean state) {

        // Sets or clears bit 0 of the cached DTR/RTS state and sends the whole state with
        // SET_CONTROL_LINE_STATE, so RTS keeps its cached value. It returns 0, -1 for bad state or
        // index, -2 for an empty slot, or -3 when the transfer fails.
        int result = 0;

        if ((connectedCount == 0) || (index < 0) || (MAX_DEVICES <= index)) {
            result = -1;
            return result;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null)) {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();

        int lineState = device.getModemCtrl(UsbDeviceInfo.MODEMCtrlPin.MODEM_DTRRTS);

        // A cached 0x02 (RTS on) with state true becomes 0x03; with state false it stays 0x02.
        if (state == false) {
            if (1 == (lineState & 0x01)) {
                lineState = lineState - 1;
            }
        }
        else {
            if (1 != (lineState & 0x01)) {
                lineState = lineState + 1;
            }
        }

        int i = uc.controlTransfer(REQ_CLASS_OUT,
                REQ_SET_CONTROL,
                lineState,
                0,
                null,
                0,
                ctrlTimeout);
        // The cache is updated only after the device accepted the new state, so a failed call
        // leaves it unchanged.
        if (i < 0) {
            result = -3;
            return result;
        }
        else {
            device.setModemCtrl(UsbDeviceInfo.MODEMCtrlPin.MODEM_DTRRTS, lineState);
        }
        return result;
    }

    /*
     *@ Function Name:PL2303HXD_SetRTS
     *@ Function Description:
     *@   index: integer
     *@   state: boolean
     *@ Result   : Integer: results
     *@ Reference: None
     */
    public int PL2303HXD_SetRTS(int index, boolean state) {

        // Same as PL2303HXD_SetDTR but for bit 1, keeping DTR at its cached value. A failed
        // transfer returns its own negative result rather than -3.
        int result = 0;

        if ((connectedCount == 0) || (index < 0) || (MAX_DEVICES <= index)) {
            result = -1;
            return result;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null)) {
            result = -2;
            return result;
        }
        UsbDeviceConnection uc = device.getConnection();

        int lineState = device.getModemCtrl(UsbDeviceInfo.MODEMCtrlPin.MODEM_DTRRTS);

        if (state == false) {
            if (2 == (lineState & 0x02)) {
                lineState = lineState - 2;
            }
        }
        else {
            // A cached 0x01 (DTR on) with state true becomes 0x03.
            if (2 != (lineState & 0x02)) {
                lineState = lineState + 2;
            }
        }

        int i = uc.controlTransfer(REQ_CLASS_OUT,
                REQ_SET_CONTROL,
                lineState,
                0,
                null,
                0,
                ctrlTimeout);
        if (i < 0) {
            result = i;
            return result;
        }
        else {
            device.setModemCtrl(UsbDeviceInfo.MODEMCtrlPin.MODEM_DTRRTS, lineState);
        }
        return result;
    }

    /*
     *@ Function Name:PL2303HXD_GetCommModemStatus
     *@ Function Description:
     *@   index: integer
     *@ Result   : integer: res[2], res[1] holds the PL2303HXD_*_ON flags
     *@ Reference: None
     */
    public int[] PL2303HXD_GetCommModemStatus(int index) {
        // Reads register 0x87, the same one PL2303HXD_Get_GPIO_Value reads for GPIO 4 to 7, and
        // builds PL2303HXD_*_ON flags from it. A line counts as on when its bit is clear.
        int stat = 0;
        int[] res = new int[] 
                              { 
                0,	/* = result,on failure < 0                          */ 
                0,	/* = modem status flags                             */ 
                               };

        if ((connectedCount == 0) || (index < 0) || (MAX_DEVICES <= index)) {
            res[0] = -1;
            return res;
        }

        UsbDeviceInfo device = devices[index];		// If device with index connected
        if ((device == null) || (device.getDevice() == null)) {
            res[0] = -2;
            return res;
        }
        UsbDeviceConnection uc = device.getConnection();

        res = readRegister(uc,0x87);			/* read register; if ok, modem line status is in res[1] */
        if (res[0] >= 0) {
            if ((res[1] & 0x01) != 0x01) {		/* bit 0 low: RI on */ 
                stat = stat | 0x08;
            }
            if ((res[1] & 0x02) == 0x02) {		/* bit 1 low: DCD on */ 
                stat = stat & (~0x01);
            }
            else {
                stat = stat | 0x01;
            }
            if ((res[1] & 0x04) == 0x04) {		/* bit 2 low: DSR on */ 
                stat = stat & (~0x02);
            }
            else {
                stat = stat | 0x02;
            }
            if ((res[1] & 0x08) == 0x08) {		/* bit 3 low: CTS on */ 
                stat = stat & (~0x80);
            }
            else {
                stat = stat | 0x80;
            }
            // A read of 0x00 gives 0x8B (RI, DCD, DSR and CTS all on), 0x0F gives 0, and 0x0A
            // gives 0x0A (RI and DSR on).
            res[1] = stat;
        }
        return res;
    }
}
