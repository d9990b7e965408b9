/*
 * Redeems a customer's QR voucher with one HTTPS call and reports the outcome as a string map with
 * MSG_ID and MSG, never throwing. The service URL and key come from application settings at class
 * load. redeem builds the request path, packs the point-of-sale details into one metadata string
 * and forwards the caller's idempotency key. The response is checked in the same order as in
 * SgneapubApi: transport result, then error object, then status.
 */
package com.bririren.epbsgneapub;

import com.bririren.epbsgneapub.utl.HttpClientApache;
import com.bririren.persistence.utl.BusinessUtility;
import com.solrolin.epbfrw.EpbSharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SgneapubCfhpApi {
    private static final String baseurl = BusinessUtility.getAppSetting("SAPAY",EpbSharedObjects.getLocId(),EpbSharedObjects.getOrgId(),"SGNEAPUBCFHPURL");
    private static final String apiKey = BusinessUtility.getAppSetting("SAPAY",EpbSharedObjects.getLocId(),EpbSharedObjects.getOrgId(),"SGNEAPUBCFHPAPPKEY");
    private static final String RESPONSE_ERROR = "error";
    private static final String SLASH = "/";
    private static final String EMPTY = "";
    public static final String MSG_ID = "msgId";
    public static final String MSG = "msg";
    public static final String RETURN_FAIL = "Fail";
    public static final String RETURN_OK = "OK";
    
    public static Map<String,String> redeem(String idempotencyKey,String qr,String branchCode,String posId,String cashierId,String receiptNumber,String skuList){
        Map<String,String> returnMap = new HashMap<>();
        try{
            // Adds the separator only when needed: a base of x gives x/vouchers/redeem, and a base
            // of x/ gives the same.
            String redeemUrl = baseurl.endsWith(SLASH) ? (baseurl + "vouchers/redeem") : (baseurl + SLASH + "vouchers/redeem");
            
            JSONObject requestJsonObject = new JSONObject();
            requestJsonObject.put("qr",qr); //用户的二维码
            
            // Builds a plain comma-separated string, not nested JSON: branch 345, pos 789 and SKU
            // list 001,002 give branch_code:345,pos_id:789,...,SKU:001,002, so commas inside the
            // SKU list are not set apart from the field separators.
            String metadata = "branch_code:"+ branchCode +",pos_id:"+ posId +",cashier_ID:"+ cashierId +",receipt_number:"+ receiptNumber +",SKU:"+ skuList;
            requestJsonObject.put("metadata", metadata);
            
            // The caller's idempotency key goes in the third argument, which pay in SgneapubApi
            // leaves null.
            Map<String,String> callMap = HttpClientApache.sendHttpsPost(redeemUrl,apiKey,idempotencyKey,requestJsonObject.toString());
            
            if(!RETURN_OK.equals(callMap.get(MSG_ID))){
                returnMap.put(MSG_ID, callMap.get(MSG_ID));
                returnMap.put(MSG, callMap.get(MSG));
                return returnMap;
            }
            
            // Prints every entry of the HTTP result, including the full response body.
            for(String key:callMap.keySet()){
                System.out.println("callMap key:"+key+",value:"+callMap.get(key));
            }
            
            String responseData = callMap.get(MSG);
            JSONObject jsonObject = new JSONObject(responseData);
            //返回error
            if(jsonObject.opt(RESPONSE_ERROR) != null){
                JSONObject errorJsonObject = jsonObject.optJSONObject(RESPONSE_ERROR);
                returnMap.put(MSG_ID, errorJsonObject.optString("code"));
                returnMap.put(MSG, errorJsonObject.optString("message"));
                return returnMap;
            }
            String status = jsonObject.optString("status");
            //核销成功
            if("succeeded".equals(status)){
                returnMap.put(MSG_ID, RETURN_OK);
                returnMap.put(MSG, EMPTY);
                JSONObject transactionJsonObject = jsonObject.optJSONObject("transaction");
                // The transaction's value is returned under voucher_value; a missing field becomes
                // the text null.
                returnMap.put("voucher_value", transactionJsonObject.opt("value") + EMPTY);
                returnMap.put("id", transactionJsonObject.opt("id") + EMPTY);
                returnMap.put("transaction", transactionJsonObject.opt("transaction") + EMPTY);
                return returnMap;
            }else{
                //不成功
                returnMap.put(MSG_ID, RETURN_FAIL);
                returnMap.put(MSG, "Failed to redeem");
                return returnMap;
            }
        }catch(Throwable ex){
            returnMap.put(MSG_ID, RETURN_FAIL);
            returnMap.put(MSG, ex.getMessage());
            return returnMap;
        }
    }
    
    public static void main(String[] args){
        String qr = "rsg-cfhp:v_LVG9NII2zEbtxgpUith2u";
        String branchCode = "345";
        String posId = "789";
        String cashierId = "321";
        String receiptNumber = "d001";
        // A new random UUID on each run serves as the idempotency key, so every run sends a
        // separate request.
        UUID uuid4 = UUID.randomUUID();
        String idempotencyKey = uuid4+EMPTY;
        
        System.out.println("******start test*******");
        
        Map<String,String> returnMap = redeem(idempotencyKey,qr,branchCode,posId,cashierId,receiptNumber,"001,002");
        
        for(String key:returnMap.keySet()){
            System.out.println("key:"+key+",value:"+returnMap.get(key));
        }
        
        System.out.println("******end test*******");
    }
}
