/*
 * Exercises SgneapubApi pay and refund end to end against a local VoucherServer, started once for
 * the class on the port taken from the SGNEAPUBURL app setting. The server keeps voucher state in
 * memory between tests, so each test works on labels the others do not spend. A restart reloads
 * the data file, which resets every voucher and gives it a new voucher_id.
 */
package com.bririren.epbsgneapub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bririren.epbsgneapub.beans.Skuline;
import com.bririren.epbsgneapub.utl.HttpClientApache;
import com.bririren.persistence.utl.BusinessUtility;
import com.solrolin.epbfrw.EpbSharedObjects;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import voucherplatform.VoucherServer;

public class SgneapubApiTest {
    private static final String SAMPLE_LABEL = "NEA2-TCWWWGZUBK";
    /**
     * Kept because the no-server test restarts the server on the same port.
     */
    private static int port;
    private static HttpServer server;
    
    @BeforeClass
    public static void startVoucherServer() throws Exception {
        port = new URL(BusinessUtility.getAppSetting("SAPAY", EpbSharedObjects.getLocId(), EpbSharedObjects.getOrgId(), "SGNEAPUBURL")).getPort();
        server = VoucherServer.start(port, "stubs/vouchers.json");
    }
    
    @AfterClass
    public static void stopVoucherServer(){
        server.stop(0);
    }
    
    /**
     * Pays with two fixed lines, A01 and B02, under document SI0001; the amount is a whole number
     * turned into a BigDecimal with scale 0.
     */
    private static Map<String,String> pay(String label,long payMoney){
        List<Skuline> lines = new ArrayList<>();
        for(String stkId : new String[]{"A01", "B02"}){
            Skuline line = new Skuline();
            line.setStkId(stkId);
            lines.add(line);
        }
        return SgneapubApi.pay("SI0001", new Date(), "pm001", label, BigDecimal.valueOf(payMoney), lines, "Admin");
    }
    
    @Test
    public void payRedeemsAVoucherOnceAndRefundMakesItPayableAgain(){
        Map<String,String> paid = pay(SAMPLE_LABEL, 1000);
        assertEquals(SgneapubApi.RETURN_OK, paid.get(SgneapubApi.MSG_ID));
        assertEquals("campaign_b7cbb363-880f-4822-946a-5a8f0b0924cf", paid.get("campaign_id"));
        assertFalse(paid.get("voucher_id").isEmpty());
        assertEquals(SAMPLE_LABEL, paid.get("label"));
        assertEquals("1000", paid.get("voucher_value"));
        
        // A second pay on the same label must fail with RETURN_FAIL and this message, not with the
        // server's own error code.
        Map<String,String> again = pay(SAMPLE_LABEL, 1000);
        assertEquals(SgneapubApi.RETURN_FAIL, again.get(SgneapubApi.MSG_ID));
        assertEquals("Voucher had already been redeemed previously.", again.get(SgneapubApi.MSG));
        
        Map<String,String> refunded = SgneapubApi.refund("SI0001", "SR0001", new Date(), "pm001", null, SAMPLE_LABEL, BigDecimal.valueOf(1000), "Admin");
        assertEquals(SgneapubApi.RETURN_OK, refunded.get(SgneapubApi.MSG_ID));
        assertEquals(paid.get("voucher_id"), refunded.get("voucher_id"));
        // After the refund the same label pays again, which leaves it redeemed for the rest of
        // this server's life.
        assertEquals(SgneapubApi.RETURN_OK, pay(SAMPLE_LABEL, 1000).get(SgneapubApi.MSG_ID));
    }
    
    @Test
    public void refusalsComeBackAsTheServersCodeOrFail(){
        assertEquals("voucher_not_found", pay("NEA2-UNKNOWN", 1000).get(SgneapubApi.MSG_ID));
        
        // Against this label's 2000 balance, the test expects 1000 to be refused and 2000.50 to go
        // through.
        Map<String,String> overPaid = pay("NEA2-ZKDWYTBNEF", 1000);
        assertEquals(SgneapubApi.RETURN_FAIL, overPaid.get(SgneapubApi.MSG_ID));
        assertEquals("Over paied, Balance is 2000", overPaid.get(SgneapubApi.MSG));
        Map<String,String> paidWithCents = SgneapubApi.pay("SI0003", new Date(), "pm001", "NEA2-ZKDWYTBNEF", new BigDecimal("2000.50"), new ArrayList<>(), "Admin");
        assertEquals(SgneapubApi.RETURN_OK, paidWithCents.get(SgneapubApi.MSG_ID));
        
        Map<String,String> notPaid = SgneapubApi.refund("SI0002", "SR0002", new Date(), "pm001", null, "NEA2-HQRPLMVXAD", BigDecimal.valueOf(500), "Admin");
        assertEquals("voucher_not_redeemed", notPaid.get(SgneapubApi.MSG_ID));
    }
    
    @Test
    public void payWithNothingListeningGivesTheHelpersOwnMsgId() throws Exception {
        server.stop(0);
        try{
            assertEquals(HttpClientApache.RETURN_ERROR, pay(SAMPLE_LABEL, 1000).get(SgneapubApi.MSG_ID));
        }finally{
            // Restarted in finally so that later tests and stopVoucherServer still find a server,
            // even when the assertion fails.
            server = VoucherServer.start(port, "stubs/vouchers.json");
        }
    }
}
