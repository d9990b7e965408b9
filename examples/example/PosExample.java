/*
 * Runs one back-end call chosen by the first argument (pay, refund or redeem), builds its inputs
 * from the remaining arguments and prints the map that comes back; any other command prints the
 * usage text instead.
 */
package example;

import com.bririren.epbsgneapub.SgneapubApi;
import com.bririren.epbsgneapub.SgneapubCfhpApi;
import com.bririren.epbsgneapub.beans.Skuline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Example of the point-of-sale back end's part: it makes the calls that the back end makes and prints
 * the returned map.
 */
public class PosExample {
    
    public static void main(String[] args){
        String docId = "SI" + System.currentTimeMillis();
        Map<String,String> returnMap;
        if("pay".equals(args[0])){
            List<Skuline> lines = new ArrayList<>();
            // Stock ids start at the fourth argument: "pay L1 12.50 A01 B02" gives the lines A01
            // and B02 and an amount of 12.50, which BigDecimal keeps exact.
            for(String stkId : Arrays.asList(args).subList(3, args.length)){
                Skuline line = new Skuline();
                line.setStkId(stkId);
                lines.add(line);
            }
            returnMap = SgneapubApi.pay(docId, new Date(), "pm001", args[1], new BigDecimal(args[2]), lines, "Admin");
        }else if("refund".equals(args[0])){
            returnMap = SgneapubApi.refund(null, docId, new Date(), "pm001", null, args[1], null, "Admin");
        }else if("redeem".equals(args[0])){
            // The first argument, which the CFHP test repeats to get its first answer back, is a
            // new UUID on each run. The trailing stock ids are joined, so "A01 B02" becomes
            // "A01,B02".
            returnMap = SgneapubCfhpApi.redeem(UUID.randomUUID().toString(), args[1], "345", "789", "321", docId,
                    String.join(",", Arrays.asList(args).subList(2, args.length)));
        }else{
            System.out.println("Usage: pay LABEL AMOUNT STKID... | refund LABEL | redeem QR STKID...");
            return;
        }
        System.out.println(returnMap);
    }
}
