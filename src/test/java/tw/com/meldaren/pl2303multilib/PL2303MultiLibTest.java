/*
 * Exercises PL2303MultiLib against PL2303Chip objects plugged into Robolectric's USB manager, with
 * createLibrary building a library before each test and releaseLibrary releasing it after. Opening
 * finishes only after PL2303Enumerate returns, so each test plugs chips in, enumerates and waits
 * until the library's device count matches. It then opens a slot and checks the bytes, line
 * coding, registers and control lines that the chip received, and idles the main looper before
 * checking any broadcast result. The tests expect -1 for a negative index, a pin out of range or
 * an empty buffer, -2 for a slot with no device and -3 for a failed transfer; Read and Write also
 * give -1 for an empty slot.
 */
package tw.com.meldaren.pl2303multilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.meldaren.pl2303multilib.PL2303MultiLib.BaudRate;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.DataBits;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.FlowControl;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.Parity;
import tw.com.meldaren.pl2303multilib.PL2303MultiLib.StopBits;
import tw.com.meldaren.pl2303multilib.stub.PL2303Chip;

@RunWith( RobolectricTestRunner.class )
public class PL2303MultiLibTest {
    
    /**
     * Passed to the library as its permission action; permissionAnswerOpensOnlyWhenGranted sends
     * its answers under it.
     */
    private static final String ACTION_PERMISSION = "tw.com.meldaren.test.USB_PERMISSION";
    
    private Application app;
    private PL2303MultiLib lib;
    
    @Before
    public void createLibrary() {
        app = RuntimeEnvironment.getApplication();
        lib = new PL2303MultiLib( (UsbManager) app.getSystemService( Context.USB_SERVICE ), app, ACTION_PERMISSION );
    }
    
    @After
    public void releaseLibrary() {
        lib.PL2303Release();
    }
    
    /**
     * Polls every 5 ms for up to 5 s and fails the test with the given label on timeout. It covers
     * work that the library finishes after the call that started it has returned.
     */
    private static void waitFor( String what, BooleanSupplier condition ) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ( ! condition.getAsBoolean() ) {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            Thread.sleep( 5 );
        }
    }
    
    /** Plugs the chips in with permission (PID 2303, serials S0, S1, ...) and waits for all to be opened. */
    private List<UsbDevice> plugInAndEnumerate( PL2303Chip... chips ) throws InterruptedException {
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for ( PL2303Chip chip : chips )
            devices.add( chip.plugIn( app, 0x2303, "S" + devices.size(), true ) );
        // Enumerate returns how many devices it starts to open, and the slots are filled
        // afterwards, hence the wait on the count.
        assertEquals( chips.length, lib.PL2303Enumerate() );
        waitFor( "open threads", () -> lib.PL2303getProlificUSBDeviceCount() == chips.length );
        return devices;
    }
    
    private PL2303Chip openedAt( BaudRate baudRate, PL2303Chip chip ) throws InterruptedException {
        plugInAndEnumerate( chip );
        assertTrue( lib.PL2303OpenDevByBaudRate( 0, baudRate ) );
        return chip;
    }
    
    private byte[] readAtLeast( int count ) throws InterruptedException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 5000;
        while ( all.size() < count && System.currentTimeMillis() < end ) {
            byte[] buffer = new byte[64];
            // A negative return counts as zero bytes, so a failed read just leads to another poll.
            // The loop ends at count bytes or after 5 s, and the caller's assert shows any
            // shortfall.
            all.write( buffer, 0, Math.max( lib.PL2303Read( 0, buffer ), 0 ) );
            Thread.sleep( 5 );
        }
        return all.toByteArray();
    }
    
    /**
     * Line coding as the chip receives it: the rate as four little-endian bytes (0x2580 = 9600),
     * then the stop-bit code, the parity code and the number of data bits.
     */
    private static final byte[] CODING_9600_8N1 = { (byte) 0x80, 0x25, 0, 0, 0, 0, 8 };
    
    @Test
    public void enumerateOpensPermittedPL2303DevicesOnly() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        UsbDevice device = chip.plugIn( app, 0x2303, "S0", true );
        PL2303Chip.hxd().plugIn( app, 0x1234, "OTHER", true );     // a PID that is not in the list
        
        // Only the PID 0x2303 chip counts, although both chips have permission.
        assertEquals( 1, lib.PL2303Enumerate() );
        waitFor( "open thread", () -> lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertEquals( 1, lib.PL2303getProlificUSBDeviceCount() );
        assertEquals( device.getDeviceName(), lib.PL2303getDevicePathByIndex( 0 ) );
        assertTrue( chip.isOpen() );
    }
    
    @Test
    public void severalDevicesEndInTheirOwnSlots() throws Exception {
        // Repeated five times because the order in which slots fill can change from run to run;
        // each round compares sets of paths, not positions.
        for ( int round = 0; round < 5; ++round ) {
            // Releases the previous round's library before building a new one, so its open devices
            // are closed first.
            lib.PL2303Release();
            createLibrary();
            List<UsbDevice> devices = plugInAndEnumerate(
                    PL2303Chip.hxd(), PL2303Chip.hxd(), PL2303Chip.type6(), PL2303Chip.hxd() );
            Set<String> paths = new HashSet<String>();
            for ( int i = 0; i < devices.size(); ++i )
                paths.add( lib.PL2303getDevicePathByIndex( i ) );
            Set<String> expected = new HashSet<String>();
            for ( UsbDevice device : devices )
                expected.add( device.getDeviceName() );
            assertEquals( expected, paths );
            // Removing the devices keeps the next round's enumeration at exactly four, which
            // plugInAndEnumerate asserts.
            for ( UsbDevice device : devices )
                shadowOf( (UsbManager) app.getSystemService( Context.USB_SERVICE ) ).removeUsbDevice( device );
        }
    }
    
    @Test
    public void permissionAnswerOpensOnlyWhenGranted() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        // Plugged in without permission, so Enumerate opens nothing and returns 0.
        UsbDevice device = chip.plugIn( app, 0x2303, "S0", false );
        assertEquals( 0, lib.PL2303Enumerate() );
        
        app.sendBroadcast( new Intent( ACTION_PERMISSION ).putExtra( UsbManager.EXTRA_DEVICE, device )
                .putExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) );
        // Delivers the broadcast to the library's receiver on the main looper before the chip is
        // checked.
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( chip.isOpen() );
        
        // Permission is granted in the USB manager before the granted answer is sent, as the
        // system would do.
        shadowOf( (UsbManager) app.getSystemService( Context.USB_SERVICE ) ).addOrUpdateUsbDevice( device, true );
        app.sendBroadcast( new Intent( ACTION_PERMISSION ).putExtra( UsbManager.EXTRA_DEVICE, device )
                .putExtra( UsbManager.EXTRA_PERMISSION_GRANTED, true ) );
        shadowOf( Looper.getMainLooper() ).idle();
        waitFor( "open after permission", () -> lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertEquals( device.getDeviceName(), lib.PL2303getDevicePathByIndex( 0 ) );
    }
    
    @Test
    public void detachFreesTheSlotAndBroadcastsItsIndex() throws Exception {
        PL2303Chip first = PL2303Chip.hxd();
        PL2303Chip second = PL2303Chip.hxd();
        plugInAndEnumerate( first, second );
        // The chip in slot 0 goes, and the other one stays at index 1.
        PL2303Chip gone = lib.PL2303getDevicePathByIndex( 0 ).equals( first.device().getDeviceName() ) ? first : second;
        // Collects the PLUART_DETACHED extra of each library broadcast, the same extra that
        // MainActivity reads.
        final List<String> reported = new ArrayList<String>();
        app.registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                reported.add( intent.getStringExtra( lib.PLUART_DETACHED ) );
            }
        }, new IntentFilter( lib.PLUART_MESSAGE ) );
        
        gone.detach( app );
        shadowOf( Looper.getMainLooper() ).idle();
        
        // The extra is the slot index as a string. Slot 1 keeps its device, so slots are not
        // shifted down after a detach.
        assertEquals( "0", reported.get( 0 ) );
        assertFalse( lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertTrue( lib.PL2303IsDeviceConnectedByIndex( 1 ) );
        assertEquals( 1, lib.PL2303getProlificUSBDeviceCount() );
        assertFalse( gone.isOpen() );
        // On a detach the library also shows a toast with the device name.
        assertEquals( gone.device().getDeviceName() + " disconnected", ShadowToast.getTextOfLatestToast() );
        
        // The remaining slot still opens, closes and opens again, so the detach left that slot's
        // state alone.
        assertTrue( "the chip left at index 1 opens", lib.PL2303OpenDevByBaudRate( 1, BaudRate.B9600 ) );
        lib.PL2303CloseDeviceByIndex( 1 );
        assertTrue( "and opens again once closed", lib.PL2303OpenDevByDefualtSetting( 1 ) );
    }
    
    @Test
    public void deviceQueries() throws Exception {
        plugInAndEnumerate( PL2303Chip.hxd() );
        assertTrue( lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertFalse( lib.PL2303IsDeviceConnectedByIndex( 1 ) );
        assertFalse( lib.PL2303IsDeviceConnectedByIndex( -1 ) );
        assertFalse( lib.PL2303IsDeviceConnectedByIndex( 4 ) );
        assertEquals( "", lib.PL2303getDevicePathByIndex( 1 ) );
        // getSerialByIndex gives an empty string for an empty slot, while Device_GetSerialNumber
        // gives null for an empty or negative one.
        assertEquals( "S0", lib.PL2303getSerialByIndex( 0 ) );
        assertEquals( "", lib.PL2303getSerialByIndex( 1 ) );
        assertEquals( "S0", lib.PL2303Device_GetSerialNumber( 0 ) );
        assertNull( lib.PL2303Device_GetSerialNumber( 1 ) );
        assertNull( lib.PL2303Device_GetSerialNumber( -1 ) );
        assertEquals( 1, lib.PL2303getProlificUSBDeviceCount() );
        
        shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_USB_HOST, true );
        assertTrue( lib.PL2303USBFeatureSupported() );
        
        byte[] version = new byte[4];
        assertEquals( 0, lib.PL2303LibGetVersion( version ) );
        assertArrayEquals( "0.0.".getBytes(), version );
        
        assertFalse( lib.PL2303Device_SetCommTimeouts( -1 ) );
        assertTrue( lib.PL2303Device_SetCommTimeouts( 50 ) );
    }
    
    @Test
    public void openByDefaultSettingDetectsHxdAndSends9600N81() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        plugInAndEnumerate( chip );
        // Opening needs a slot filled by enumeration; IsSupportChip is true afterwards because the
        // chip was detected.
        assertTrue( lib.PL2303OpenDevByDefualtSetting( 0 ) );
        assertTrue( lib.PL2303Device_IsSupportChip( 0 ) );
        assertArrayEquals( CODING_9600_8N1, chip.lineCoding() );
        assertEquals( 0x00, chip.register( 0 ) );
        assertEquals( 0x44, chip.register( 2 ) );
        assertFalse( "already opened", lib.PL2303OpenDevByDefualtSetting( 0 ) );
        assertFalse( "no such slot", lib.PL2303OpenDevByDefualtSetting( 1 ) );
    }
    
    @Test
    public void openByBaudRateSendsTheRate() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        plugInAndEnumerate( chip );
        assertTrue( lib.PL2303OpenDevByBaudRate( 0, BaudRate.B115200 ) );
        // 115200 = 0x01C200, sent little-endian as 00 C2 01 00.
        assertArrayEquals( new byte[] { 0x00, (byte) 0xC2, 0x01, 0, 0, 0, 8 }, chip.lineCoding() );
    }
    
    @Test
    public void openByUartSettingOnType6SendsCodingAndFlowRegisters() throws Exception {
        PL2303Chip chip = PL2303Chip.type6();
        plugInAndEnumerate( chip );
        assertTrue( lib.PL2303OpenDevByUARTSetting( 0, BaudRate.B57600, DataBits.D7, StopBits.S2,
                Parity.EVEN, FlowControl.RTSCTS ) );
        assertTrue( lib.PL2303Device_IsSupportChip( 0 ) );
        // 57600 = 0xE100; stop-bit code 2 stands for two stop bits and parity code 2 for even
        // parity, followed by 7 data bits.
        assertArrayEquals( new byte[] { 0x00, (byte) 0xE1, 0x00, 0, 2, 2, 7 }, chip.lineCoding() );
        assertEquals( 0x61, chip.register( 0 ) );
        assertEquals( 0x44, chip.register( 2 ) );
    }
    
    @Test
    public void openRefusesType2UnlessItsPidForcesTheChipType() throws Exception {
        PL2303Chip refused = PL2303Chip.type2();
        PL2303Chip forced = PL2303Chip.type2();
        refused.plugIn( app, 0x2303, "S0", true );
        assertEquals( 1, lib.PL2303Enumerate() );
        // The first chip is enumerated and waited for before the second one is plugged in, so slot
        // 0 holds the refused chip and slot 1 the forced one.
        waitFor( "first open thread", () -> lib.PL2303getProlificUSBDeviceCount() == 1 );
        forced.plugIn( app, 0x2551, "S1", true );
        // This second Enumerate picks up the new chip; its return value is not checked.
        lib.PL2303Enumerate();
        waitFor( "second open thread", () -> lib.PL2303getProlificUSBDeviceCount() == 2 );
        
        // Detection refuses a type 2 chip under PID 0x2303, so slot 0 neither opens nor counts as
        // supported. PID 0x2551 forces the chip type and skips detection, so slot 1 opens with the
        // default coding.
        assertFalse( lib.PL2303OpenDevByDefualtSetting( 0 ) );
        assertFalse( lib.PL2303Device_IsSupportChip( 0 ) );
        assertTrue( lib.PL2303OpenDevByDefualtSetting( 1 ) );
        assertArrayEquals( CODING_9600_8N1, forced.lineCoding() );
    }
    
    @Test
    public void writeSendsEveryByteInOrder() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B115200, PL2303Chip.hxd() );
        // Because 7 and 256 share no factor, i * 7 covers all 256 byte values in each block of
        // 256, so a dropped or reordered byte shows up in the comparison.
        byte[] data = new byte[10000];
        for ( int i = 0; i < data.length; ++i )
            data[i] = (byte) ( i * 7 );
        assertEquals( data.length, lib.PL2303Write( 0, data ) );
        assertArrayEquals( data, chip.takeSent() );
        
        assertEquals( "empty buffer", -1, lib.PL2303Write( 0, new byte[0] ) );
        assertEquals( "empty slot", -1, lib.PL2303Write( 1, data ) );
        // Pulling the chip makes the bulk transfer fail, and Write then reports -1.
        chip.pull();
        assertEquals( "failed transfer", -1, lib.PL2303Write( 0, data ) );
    }
    
    @Test
    public void readHandsOverBytesFromTheLine() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B9600, PL2303Chip.hxd() );
        // Without XON/XOFF flow control, 0x11 and 0x13 are data.
        chip.send( (byte) 'A', (byte) 0x11, (byte) 0x13, (byte) 0xF0 );
        assertArrayEquals( new byte[] { 'A', 0x11, 0x13, (byte) 0xF0 }, readAtLeast( 4 ) );
        // A result of 0 means nothing is queued, which differs from -1 for a zero-length buffer.
        assertEquals( "empty queue", 0, lib.PL2303Read( 0, new byte[8] ) );
        assertEquals( "empty buffer", -1, lib.PL2303Read( 0, new byte[0] ) );
    }
    
    @Test
    public void readWithoutTheQueueTakesBytesFromTheLine() throws Exception {
        // The fourth argument false builds the library without its read queue, so Read takes bytes
        // from the line itself.
        lib = new PL2303MultiLib( (UsbManager) app.getSystemService( Context.USB_SERVICE ), app, ACTION_PERMISSION, false );
        PL2303Chip chip = openedAt( BaudRate.B9600, PL2303Chip.hxd() );
        chip.send( (byte) 'A', (byte) 0xF0 );
        assertArrayEquals( new byte[] { 'A', (byte) 0xF0 }, readAtLeast( 2 ) );
    }
    
    @Test
    public void xonXoffBytesAreTakenOutAndPauseSending() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        plugInAndEnumerate( chip );
        assertTrue( lib.PL2303OpenDevByUARTSetting( 0, BaudRate.B9600, DataBits.D8, StopBits.S1,
                Parity.NONE, FlowControl.XONXOFF ) );
        assertEquals( 0xc1, chip.register( 0 ) );
        
        // The XOFF byte 0x13 is dropped from the data and stops sending, so the next write returns
        // 0.
        chip.send( (byte) 'A', (byte) 0x13, (byte) 'B' );
        assertArrayEquals( new byte[] { 'A', 'B' }, readAtLeast( 2 ) );
        assertEquals( "paused by XOFF", 0, lib.PL2303Write( 0, new byte[] { 1, 2 } ) );
        // Setup while paused still returns 0, yet the 115200 coding is not sent and the chip keeps
        // 9600.
        assertEquals( 0, lib.PL2303SetupCOMPort( 0, BaudRate.B115200, DataBits.D8, StopBits.S1,
                Parity.NONE, FlowControl.XONXOFF ) );
        assertArrayEquals( "setup waits while paused", CODING_9600_8N1, chip.lineCoding() );
        assertEquals( 0, chip.takeSent().length );
        
        // The XON byte 0x11 restarts sending. The reader thread handles it after send returns, so
        // the write is retried until it sends both bytes.
        chip.send( (byte) 0x11 );
        waitFor( "XON", () -> lib.PL2303Write( 0, new byte[] { 1, 2 } ) == 2 );
        assertArrayEquals( new byte[] { 1, 2 }, chip.takeSent() );
    }
    
    @Test
    public void setupChangesAnOpenPort() throws Exception {
        PL2303Chip chip = PL2303Chip.hxd();
        PL2303Chip gpioChip = PL2303Chip.hxd();
        gpioChip.setRegister( 1, 0x08 );        // GPIO mode: set up again after each line change
        plugInAndEnumerate( chip, gpioChip );
        // Slot order is not fixed, so ix is found from the path; 1 - ix is then the slot of the
        // GPIO chip.
        int ix = lib.PL2303getDevicePathByIndex( 0 ).equals( chip.device().getDeviceName() ) ? 0 : 1;
        assertTrue( lib.PL2303OpenDevByDefualtSetting( 0 ) );
        assertTrue( lib.PL2303OpenDevByDefualtSetting( 1 ) );
        
        // 19200 = 0x4B00, and parity code 1 stands for odd parity.
        assertEquals( 0, lib.setup( ix, BaudRate.B19200, DataBits.D8, StopBits.S1, Parity.ODD, FlowControl.DTRDSR ) );
        assertArrayEquals( new byte[] { 0x00, 0x4B, 0, 0, 0, 1, 8 }, chip.lineCoding() );
        assertEquals( 0x49, chip.register( 0 ) );
        // DTR/DSR flow control also changes register 1 on the chip without GPIO mode.
        assertEquals( 0x05, chip.register( 1 ) );
        
        assertEquals( 0, lib.PL2303SetupCOMPort( 1 - ix, BaudRate.B4800, DataBits.D8, StopBits.S1,
                Parity.NONE, FlowControl.OFF ) );
        // On the chip that started with 0x08 in register 1, that value is still there after the
        // line change.
        assertEquals( 0x31, gpioChip.register( 0 ) );
        assertEquals( 0x08, gpioChip.register( 1 ) );
        
        assertEquals( "empty slot", -2, lib.PL2303SetupCOMPort( 2, BaudRate.B9600, DataBits.D8,
                StopBits.S1, Parity.NONE, FlowControl.OFF ) );
        // After the pull the first transfer fails, and setup reports this as -3.
        chip.pull();
        assertEquals( "failed transfer", -3, lib.PL2303SetupCOMPort( ix, BaudRate.B9600, DataBits.D8,
                StopBits.S1, Parity.NONE, FlowControl.OFF ) );
    }
    
    @Test
    public void closeAndOpenAgainThenRelease() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B115200, PL2303Chip.hxd() );
        // Closing keeps the device in its slot, so the slot still counts as connected and can be
        // opened again.
        lib.PL2303CloseDeviceByIndex( 0 );
        assertTrue( lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertTrue( lib.PL2303OpenDevByBaudRate( 0, BaudRate.B115200 ) );
        chip.send( (byte) 'x' );
        assertArrayEquals( new byte[] { 'x' }, readAtLeast( 1 ) );
        
        // release empties every slot and closes the chip. The later Enumerate returns 0 although
        // the chip is still plugged in, so a released library does not open devices again.
        lib.release();
        assertFalse( chip.isOpen() );
        assertEquals( 0, lib.PL2303getProlificUSBDeviceCount() );
        assertFalse( lib.PL2303IsDeviceConnectedByIndex( 0 ) );
        assertEquals( "nothing to open after release", 0, lib.PL2303Enumerate() );
    }
    
    @Test
    public void tbPwmAndGpio() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B9600, PL2303Chip.type6() );
        
        // PWM n lives in register 0x10 + n, with the second byte high and the first byte low: 0x80
        // << 8 | 0x10 = 0x8010.
        assertEquals( 0, lib.PL2303TB_Set_PWM( 0, 0, (byte) 0x10, (byte) 0x80 ) );
        assertEquals( 0x8010, chip.register( 0x10 ) );
        assertEquals( 0, chip.register( 2 ) );
        assertEquals( 0, lib.PL2303TB_Set_PWM( 0, 3, (byte) 0x20, (byte) 0x40 ) );
        assertEquals( 0x4020, chip.register( 0x13 ) );
        assertEquals( "no PWM 4", -1, lib.PL2303TB_Set_PWM( 0, 4, (byte) 1, (byte) 1 ) );
        
        // Successive enables add up in register 0x0E.
        assertEquals( 0, lib.PL2303TB_Enable_GPIO( 0, 0, true ) );
        assertEquals( 0, lib.PL2303TB_Enable_GPIO( 0, 1, true ) );
        // Register 0x0E keeps one bit per TB GPIO, bit n for GPIO n: enabling 0 and 1 gives
        // 0x0003, and disabling 0 clears only bit 0.
        assertEquals( 0x0003, chip.register( 0x0E ) );
        assertEquals( 0, lib.PL2303TB_Enable_GPIO( 0, 0, false ) );
        assertEquals( 0x0002, chip.register( 0x0E ) );
        assertEquals( "no GPIO 12", -1, lib.PL2303TB_Enable_GPIO( 0, 12, true ) );
        
        assertEquals( 0, lib.PL2303TB_Set_GPIO_Value( 0, 3, 1 ) );
        // Values go to register 0x0F with the same bit layout, so GPIO 3 is 0x0008.
        assertEquals( 0x0008, chip.register( 0x0F ) );
        assertEquals( 0, lib.PL2303TB_Set_GPIO_Value( 0, 3, 0 ) );
        assertEquals( 0, chip.register( 0x0F ) );
        assertEquals( "no GPIO 12", -1, lib.PL2303TB_Set_GPIO_Value( 0, 12, 1 ) );
    }
    
    @Test
    public void hxdGpioEnableSetAndGet() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B9600, PL2303Chip.hxd() );
        
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 0, true ) );
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 1, true ) );
        // GPIO 0 and 1 together set bits 0x30 of register 1. Only those bits are compared because
        // the register holds other settings too.
        assertEquals( 0x30, chip.register( 1 ) & 0x30 );
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 2, true ) );
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 3, true ) );
        // Enabling GPIO 2 and 3 sets the low four bits of register 0x0C.
        assertEquals( 0x0F, chip.register( 0x0C ) );
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 4, true ) );
        assertEquals( 0, lib.PL2303HXD_Enable_GPIO( 0, 7, true ) );
        // Enabling GPIO 4 and 7 gives 0xC3 in register 0x06; GPIO 5 and 6 stay off.
        assertEquals( 0xC3, chip.register( 0x06 ) );
        assertEquals( "no GPIO 8", -1, lib.PL2303HXD_Enable_GPIO( 0, 8, true ) );
        
        assertEquals( 0, lib.PL2303HXD_Set_GPIO_Value( 0, 1, 1 ) );
        // The value of GPIO 1 is bit 0x80 of register 1, checked within bits 0xC0.
        assertEquals( 0x80, chip.register( 1 ) & 0xC0 );
        assertEquals( 0, lib.PL2303HXD_Set_GPIO_Value( 0, 3, 1 ) );
        // The value of GPIO 3 is bit 0x02 of register 0x0D.
        assertEquals( 0x02, chip.register( 0x0D ) );
        assertEquals( 0, lib.PL2303HXD_Set_GPIO_Value( 0, 4, 1 ) );
        assertEquals( 0, lib.PL2303HXD_Set_GPIO_Value( 0, 6, 1 ) );
        assertEquals( 0, lib.PL2303HXD_Set_GPIO_Value( 0, 4, 0 ) );
        // Setting 4 and 6 and then clearing 4 leaves 0x04, so the value of GPIO 6 is bit 0x04 and
        // clearing one pin keeps the others.
        assertEquals( 0x04, chip.register( 0x07 ) );
        assertEquals( "no GPIO 8", -1, lib.PL2303HXD_Set_GPIO_Value( 0, 8, 1 ) );
        
        // Get returns {status, value}, with status 1 on success and a negative code on failure.
        // Each value matches the last one set, and pins never set read 0.
        assertArrayEquals( new int[] { 1, 0 }, lib.PL2303HXD_Get_GPIO_Value( 0, 0 ) );
        assertArrayEquals( new int[] { 1, 1 }, lib.PL2303HXD_Get_GPIO_Value( 0, 1 ) );
        assertArrayEquals( new int[] { 1, 1 }, lib.PL2303HXD_Get_GPIO_Value( 0, 3 ) );
        assertArrayEquals( new int[] { 1, 0 }, lib.PL2303HXD_Get_GPIO_Value( 0, 4 ) );
        assertArrayEquals( new int[] { 1, 1 }, lib.PL2303HXD_Get_GPIO_Value( 0, 6 ) );
        assertEquals( "no GPIO 8", -1, lib.PL2303HXD_Get_GPIO_Value( 0, 8 )[0] );
    }
    
    @Test
    public void hxdModemLines() throws Exception {
        PL2303Chip chip = openedAt( BaudRate.B9600, PL2303Chip.hxd() );
        
        assertEquals( 0, lib.PL2303HXD_SetDTR( 0, true ) );
        // The control lines carry DTR in bit 0 and RTS in bit 1. Each call changes one bit and
        // keeps the other from the last value sent.
        assertEquals( 0x01, chip.controlLines() );
        assertEquals( 0, lib.PL2303HXD_SetRTS( 0, true ) );
        assertEquals( 0x03, chip.controlLines() );
        assertEquals( 0, lib.PL2303HXD_SetDTR( 0, false ) );
        assertEquals( 0x02, chip.controlLines() );
        
        chip.setRegister( 0x07, 0x0E );     // active low: only RI on
        // The status comes back as {1, flags}; because the inputs are active low, 0x00 turns all
        // four lines on.
        assertArrayEquals( new int[] { 1, PL2303MultiLib.PL2303HXD_RI_ON }, lib.PL2303HXD_GetCommModemStatus( 0 ) );
        chip.setRegister( 0x07, 0x00 );
        assertEquals( PL2303MultiLib.PL2303HXD_CTS_ON | PL2303MultiLib.PL2303HXD_RI_ON
                | PL2303MultiLib.PL2303HXD_DSR_ON | PL2303MultiLib.PL2303HXD_DCD_ON,
                lib.PL2303HXD_GetCommModemStatus( 0 )[1] );
        
        chip.pull();
        // After the pull every modem call fails: SetDTR with -3, and the other calls with some
        // negative code.
        assertEquals( "failed transfer", -3, lib.PL2303HXD_SetDTR( 0, true ) );
        assertTrue( lib.PL2303HXD_SetRTS( 0, false ) < 0 );
        assertTrue( lib.PL2303HXD_GetCommModemStatus( 0 )[0] < 0 );
        // The chip still holds the last control value it received, which is RTS alone.
        assertEquals( "RTS kept after failures", 0x02, chip.controlLines() );
    }
    
    @Test
    public void badOrEmptySlots() throws Exception {
        plugInAndEnumerate( PL2303Chip.hxd() );
        assertEquals( -1, lib.PL2303Read( -1, new byte[4] ) );
        assertEquals( -1, lib.PL2303Write( -1, new byte[4] ) );
        assertFalse( lib.PL2303OpenDevByBaudRate( 1, BaudRate.B9600 ) );
        // Index -1 gives -1 and an unfilled index such as 1 or 2 gives -2. The calls that return
        // arrays put this code in element 0.
        assertEquals( -1, lib.PL2303TB_Set_PWM( -1, 0, (byte) 0, (byte) 0 ) );
        assertEquals( -2, lib.PL2303TB_Set_PWM( 2, 0, (byte) 0, (byte) 0 ) );
        assertEquals( -2, lib.PL2303TB_Enable_GPIO( 2, 0, true ) );
        assertEquals( -2, lib.PL2303TB_Set_GPIO_Value( 2, 0, 1 ) );
        assertEquals( -2, lib.PL2303HXD_Enable_GPIO( 2, 0, true ) );
        assertEquals( -2, lib.PL2303HXD_Set_GPIO_Value( 2, 0, 1 ) );
        assertEquals( -2, lib.PL2303HXD_Get_GPIO_Value( 2, 0 )[0] );
        assertEquals( -2, lib.PL2303HXD_SetDTR( 1, true ) );
        assertEquals( -2, lib.PL2303HXD_GetCommModemStatus( 1 )[0] );
    }
}
