/*
 * Exercises SgneapubCfhpApi.redeem against a local VoucherServer on the port of the
 * SGNEAPUBCFHPURL app setting. It checks that a repeated idempotency key gets back the first
 * answer, while a new key on the spent QR is refused.
 */
package com.bririren.epbsgneapub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bririren.persistence.utl.BusinessUtility;
import com.solrolin.epbfrw.EpbSharedObjects;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import voucherplatform.VoucherServer;

public class SgneapubCfhpApiTest {
    private static final String SAMPLE_QR = "rsg-cfhp:v_LVG9NII2zEbtxgpUith2u";
    private static HttpServer server;
    
    @BeforeClass
    public static void startVoucherServer() throws Exception {
        int port = new URL(BusinessUtility.getAppSetting("SAPAY", EpbSharedObjects.getLocId(), EpbSharedObjects.getOrgId(), "SGNEAPUBCFHPURL")).getPort();
        server = VoucherServer.start(port, "stubs/vouchers.json");
    }
    
    @AfterClass
    public static void stopVoucherServer(){
        server.stop(0);
    }
    
    @Test
    public void redeemIsIdempotentByKeyAndRefusesANewKeyOnARedeemedQr(){
        Map<String,String> first = SgneapubCfhpApi.redeem("key-1", SAMPLE_QR, "345", "789", "321", "d001", "001,002");
        assertEquals(SgneapubCfhpApi.RETURN_OK, first.get(SgneapubCfhpApi.MSG_ID));
        assertEquals("500", first.get("voucher_value"));
        assertFalse(first.get("id").isEmpty());
        assertEquals("redemption", first.get("transaction"));
        
        // The server answers a known Idempotency-Key from its saved first answer, so the retry
        // carries the same transaction id instead of being refused.
        Map<String,String> retry = SgneapubCfhpApi.redeem("key-1", SAMPLE_QR, "345", "789", "321", "d001", "001,002");
        assertEquals(SgneapubCfhpApi.RETURN_OK, retry.get(SgneapubCfhpApi.MSG_ID));
        assertEquals(first.get("id"), retry.get("id"));
        
        // With key-2 the server finds the QR already redeemed, and its voucher_redeemed code is
        // expected as MSG_ID.
        Map<String,String> newKey = SgneapubCfhpApi.redeem("key-2", SAMPLE_QR, "345", "789", "321", "d002", "001,002");
        assertEquals("voucher_redeemed", newKey.get(SgneapubCfhpApi.MSG_ID));
    }
}
