/*
 * Finds a supported USB device and gives raw access to it. The constructor fills two index-paired
 * tables of vendor and product IDs, scans the attached devices and keeps the first device that
 * matches a pair. UsbDrv_SelectInterface then opens a connection, claims one interface and maps
 * each of its endpoints by address. The read, transfer and packet-size calls look endpoints up in
 * that map. UsbDrv_Close releases the interface and drops the connection, so transfers need a
 * SelectInterface call after the constructor and after each Close; until then they return 0.
 */
package com.Evtatro.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDRV {
    private String TAG = "UsbDRV PadTV";
    private Context m_context;
    private UsbManager mUsbManager;
    /**
     * Stays null when no attached device matches the table, and every getter then returns 0.
     */
    private UsbDevice mUsbdevice = null;
    private UsbInterface mUsbInterface = null;
    private UsbDeviceConnection mUsbconnect = null;
    private boolean mbUsbFound = false;
    /**
     * Keyed by endpoint address, which holds the USB direction bit: IN endpoint 1 is stored under
     * 0x81 = 129, so callers must pass 129 and not 1.
     */
    private SparseArray<UsbEndpoint> mEndpointlist;
    private UsbEndpoint mUsbEndpoint;

    public UsbDRV(Context context) {
        m_context = context;

        mUsbManager = (UsbManager) m_context
                .getSystemService(Context.USB_SERVICE);
        // supported tuner vendor/product id pairs
        vendorId[0] = 1165;
        productId[0] = 36870;
        vendorId[1] = 1165;
        productId[1] = 37173;
        vendorId[2] = 6271;
        productId[2] = 1536;
        vendorId[3] = 6271;
        productId[3] = 1536;
        vendorId[4] = 8013;
        productId[4] = 41584;
        vendorId[5] = 1394;
        productId[5] = 50824;
        vendorId[6] = 1394;
        productId[6] = 50825;
        vendorId[7] = 1165;
        productId[7] = 37237;
        vendorId[8] = 8013;
        productId[8] = 41237;
        vendorId[9] = 8013;
        productId[9] = 42625;
        vendorId[10] = 1394;
        productId[10] = 55313;
        vendorId[11] = 1394;
        productId[11] = 55314;
        vendorId[12] = 8013;
        productId[12] = 45333;
        vendorId[13] = 1165;
        productId[13] = 629;
        vendorId[14] = 1394;
        productId[14] = 50826;
        vendorId[15] = 1394;
        productId[15] = 50842;
        vendorId[16] = 8013;
        productId[16] = 13592;
        vendorId[17] = 1394;
        productId[17] = 41733;

        HashMap<String, UsbDevice> allDevice = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = allDevice.values().iterator();
        // The mbUsbFound test in the loop condition stops the scan at the first match;
        // getDeviceList is a HashMap, so which of several matching devices wins is not defined.
        while (iterator.hasNext() && !mbUsbFound) {
            UsbDevice currentDevice = iterator.next();
            Log.d(TAG, "#### usb device" + currentDevice.getVendorId() + "#"
                    + currentDevice.getProductId());
            // A device matches only when its vendor and product ID both equal the entries at the
            // same index i.
            for (int i = 0; i < vendorId.length; i++) {
                if ((currentDevice.getVendorId() == vendorId[i])
                        && (currentDevice.getProductId() == productId[i])) {
                    mUsbdevice = currentDevice;
                    mbUsbFound = true;
                    break;
                }
            }
        }

        // Stays empty until SelectInterface fills it, so earlier lookups return null and the
        // transfer methods return 0.
        mEndpointlist = new SparseArray<UsbEndpoint>();
    }

    public int UsbDrv_Init() {
        Log.d(TAG, "##UsbDrv_Init##");
        return 0;
    }

    /**
     * Returns the new connection's file descriptor, or 0 when no supported device was found;
     * claimInterface with force=true detaches any kernel driver bound to the interface.
     */
    public int UsbDrv_SelectInterface(int interfaceNumber) {
        if (mUsbdevice == null)
            return 0;

        // Releases and closes the connection of a previously selected interface.
        UsbDrv_Close();
        mEndpointlist.clear();
        Log.d(TAG, "##UsbDrv_SelectInterface:" + interfaceNumber);

        mUsbconnect = mUsbManager.openDevice(mUsbdevice);
        mUsbInterface = mUsbdevice.getInterface(interfaceNumber);
        mUsbconnect.claimInterface(mUsbInterface, true);

        int numEndpoint = mUsbInterface.getEndpointCount();
        for (int index = 0; index < numEndpoint; index++) {
            UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(index);
            // Endpoint 0x02 (OUT) and 0x82 (IN) share number 2 but get separate keys, so both
            // directions of an endpoint pair stay reachable.
            mEndpointlist.append(usbEndpoint.getAddress(), usbEndpoint);
        }
        int fd = mUsbconnect.getFileDescriptor();
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>:claimInterface <<");

        return fd;
    }

    /**
     * Reads one packet of the endpoint's max packet size and blocks in requestWait until a request
     * on this connection completes; returns that size on success, else 0.
     */
    public int UsbDrv_QueueRead(int epAddr, ByteBuffer Buf, int ReadBufSize) {
        if (mUsbconnect == null)
            return 0;

        UsbEndpoint usbEndpoint = mEndpointlist.get(epAddr);
        if (usbEndpoint == null)
            return 0;
        int maxPacketSize = usbEndpoint.getMaxPacketSize();

        ByteBuffer ReadBuf = ByteBuffer.allocate(maxPacketSize);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.setClientData(this);
        usbRequest.initialize(mUsbconnect, usbEndpoint);
        usbRequest.queue(ReadBuf, maxPacketSize);
        // requestWait returns whichever queued request completed on the connection; data is copied
        // only when it is this one, and any other result closes the request and reports 0.
        if (mUsbconnect.requestWait() == usbRequest) {
            // copy the packet to the start of the caller's buffer
            ByteBuffer dest = Buf.duplicate();
            dest.position(0);
            dest.put(ReadBuf.array(), 0, maxPacketSize);
            usbRequest.close();
        } else {
            usbRequest.close();
            return 0;
        }

        return maxPacketSize;
    }

    /**
     * isIn == 1 reads from the endpoint into Buf, and any other value writes from Buf; returns
     * bulkTransfer's result (byte count, negative on failure), or 0 with no connection or an
     * unknown address.
     */
    public int UsbDrv_BulkTransfer(int epAddr, ByteBuffer Buf, int Len,
            int timeout, int isIn) {
        if (mUsbconnect == null)
            return 0;

        UsbEndpoint usbEndpoint = mEndpointlist.get(epAddr);
        int status = 0;
        if (usbEndpoint != null) {
            if (isIn == 1) {
                byte[] bArray = new byte[Len];
                status = mUsbconnect.bulkTransfer(usbEndpoint, bArray, Len,
                        timeout);
                // put writes Len bytes at Buf's current position and advances it by Len, so Buf
                // needs Len bytes remaining.
                Buf.put(bArray, 0, Len);
            } else {
                byte[] bArray = new byte[Len];
                // get takes Len bytes from Buf's position and advances it; fewer than Len
                // remaining throws BufferUnderflowException before anything is sent.
                Buf.get(bArray, 0, Len);
                status = mUsbconnect.bulkTransfer(usbEndpoint, bArray, Len,
                        timeout);
            }
        }
        return status;
    }

    public int UsbDrv_GetVendorId() {
        if (mUsbdevice == null)
            return 0;

        int vendorId = mUsbdevice.getVendorId();
        Log.d(TAG, "#### usb UsbDrv_GetVendorId:"
                + Integer.toHexString(vendorId));
        return vendorId;
    }

    public int UsbDrv_GetProductId() {
        if (mUsbdevice == null)
            return 0;

        int productId = mUsbdevice.getProductId();
        Log.d(TAG, "#### usb UsbDrv_GetProductId:"
                + Integer.toHexString(productId));
        return productId;
    }

    public int UsbDrv_GetInterfaceCount() {
        if (mUsbdevice == null)
            return 0;

        return mUsbdevice.getInterfaceCount();
    }

    /**
     * Counts the endpoints of the interface claimed by the last SelectInterface call.
     */
    public int UsbDrv_GetEpCount() {
        if (mUsbdevice == null)
            return 0;

        return mUsbInterface.getEndpointCount();
    }

    /**
     * Returns 0 with no open connection and 512 for an address not in the endpoint map.
     */
    public int UsbDrv_getMaxPacketSize(int epAddr) {
        if (mUsbconnect == null)
            return 0;
        UsbEndpoint usbEndpoint = mEndpointlist.get(epAddr);
        if (usbEndpoint != null)
            return usbEndpoint.getMaxPacketSize();
        else
            return 512;
    }

    /**
     * Setting mUsbconnect to null marks the driver closed, so a second Close returns at once and
     * transfers return 0; mUsbdevice is kept, so SelectInterface can reopen it.
     */
    public int UsbDrv_Close() {
        if (mUsbconnect == null)
            return 0;
        mEndpointlist.clear();
        mUsbconnect.releaseInterface(mUsbInterface);
        mUsbconnect.close();
        mUsbconnect = null;
        return 0;
    }

    public UsbDevice UsbDrv_getDevice() {
        return mUsbdevice;
    }

    /**
     * Field initializers run before the constructor body, so these arrays already exist when the
     * constructor fills all 18 slots.
     */
    int[] vendorId = new int[18];
    int[] productId = new int[18];
    private final int IdInterface = 0;
}
