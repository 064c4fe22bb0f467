package tw.com.meldaren.pl2303multilib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The record of the device held in one slot of PL2303MultiLib: its USB handles and endpoints, the
 * chip kind found on open, the flow-control state and the register values the library keeps for
 * it.
 */
public class UsbDeviceInfo {
    
    /**
     * Register values kept per device: the TB GPIO 0-11 enable mask, the HXD GPIO 2/3 and the
     * HXD GPIO 4-7 registers.
     */
    public enum GPIOPin {
        GPIO_TB_12, GPIO_23, GPIO_4567
    }
    
    /**
     * The DTR (bit 0) and RTS (bit 1) value last sent with SET_CONTROL_LINE_STATE.
     */
    public enum MODEMCtrlPin {
        MODEM_DTRRTS
    }
    
    private UsbDevice           device      = null;
    private UsbDeviceConnection connection  = null;
    private UsbInterface        usbInterface = null;
    private UsbEndpoint         bulkIn      = null;
    private UsbEndpoint         bulkOut     = null;
    private UsbEndpoint         interrupt   = null;
    private String              devicePath  = "";
    private String              vidPid      = "";
    private boolean             chipTypeForced = false;
    private int                 chipType    = 0;
    private boolean             hxd         = false;
    private boolean             gpioConfigured = false;
    /**
     * Read and changed by the reader thread. Sending is on until an XOFF arrives.
     */
    private volatile boolean    xonXoffEnabled = false;
    private volatile boolean    txEnabled   = true;
    private int[]               gpioEnable  = new int[GPIOPin.values().length];
    private int[]               gpioValue   = new int[GPIOPin.values().length];
    private int[]               modemCtrl   = new int[MODEMCtrlPin.values().length];
    
    public void setDevice( UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface ) {
        this.device       = device;
        this.connection   = connection;
        this.usbInterface = usbInterface;
    }
    
    public UsbDevice getDevice() {
        return device;
    }
    
    public UsbDeviceConnection getConnection() {
        return connection;
    }
    
    /**
     * True while the record holds an open connection.
     */
    public boolean isConnected() {
        return connection != null;
    }
    
    /**
     * Releases the claimed interface, closes the connection and clears the record.
     */
    public void reset() {
        if ( connection != null ) {
            if ( usbInterface != null )
                connection.releaseInterface( usbInterface );
            connection.close();
        }
        setDevice( null, null, null );
        bulkIn = bulkOut = interrupt = null;
        devicePath = vidPid = "";
        chipTypeForced = hxd = gpioConfigured = xonXoffEnabled = false;
        txEnabled = true;
        chipType = 0;
        gpioEnable = new int[GPIOPin.values().length];
        gpioValue  = new int[GPIOPin.values().length];
        modemCtrl  = new int[MODEMCtrlPin.values().length];
    }
    
    public void setDevicePath( String devicePath ) {
        this.devicePath = devicePath;
    }
    
    public String getDevicePath() {
        return devicePath;
    }
    
    /**
     * Keeps the "VID:PID" string; chipTypeForced makes initDevice skip chip detection.
     */
    public void setVidPid( String vidPid, boolean chipTypeForced ) {
        this.vidPid         = vidPid;
        this.chipTypeForced = chipTypeForced;
    }
    
    public boolean isChipTypeForced() {
        return chipTypeForced;
    }
    
    public void setBulkEndpoint( UsbEndpoint endpoint, boolean in ) {
        if ( in )
            bulkIn = endpoint;
        else
            bulkOut = endpoint;
    }
    
    public UsbEndpoint getBulkEndpoint( boolean in ) {
        return in ? bulkIn : bulkOut;
    }
    
    public void setInterruptEndpoint( UsbEndpoint endpoint ) {
        interrupt = endpoint;
    }
    
    public int getChipType() {
        return chipType;
    }
    
    public void setChipType( int chipType ) {
        this.chipType = chipType;
    }
    
    public boolean isHxd() {
        return hxd;
    }
    
    public void setHxd( boolean hxd ) {
        this.hxd = hxd;
    }
    
    public boolean isGpioConfigured() {
        return gpioConfigured;
    }
    
    public void setGpioConfigured( boolean gpioConfigured ) {
        this.gpioConfigured = gpioConfigured;
    }
    
    public boolean isXonXoffEnabled() {
        return xonXoffEnabled;
    }
    
    public void setXonXoffEnabled( boolean xonXoffEnabled ) {
        this.xonXoffEnabled = xonXoffEnabled;
    }
    
    public boolean isTxEnabled() {
        return txEnabled;
    }
    
    public void setTxEnabled( boolean txEnabled ) {
        this.txEnabled = txEnabled;
    }
    
    public int getGpioEnable( GPIOPin pin ) {
        return gpioEnable[pin.ordinal()];
    }
    
    public void setGpioEnable( GPIOPin pin, int value ) {
        gpioEnable[pin.ordinal()] = value;
    }
    
    public int getGpioValue( GPIOPin pin ) {
        return gpioValue[pin.ordinal()];
    }
    
    public void setGpioValue( GPIOPin pin, int value ) {
        gpioValue[pin.ordinal()] = value;
    }
    
    public int getModemCtrl( MODEMCtrlPin pin ) {
        return modemCtrl[pin.ordinal()];
    }
    
    public void setModemCtrl( MODEMCtrlPin pin, int value ) {
        modemCtrl[pin.ordinal()] = value;
    }
}
