/*
 * Redeems and reverses vouchers against a remote voucher service over HTTPS, returning every
 * outcome as a string map keyed by MSG_ID and MSG instead of throwing. pay makes two calls in
 * order: a prepare call that checks the customer's label under the fixed campaign and yields an
 * offer, then a redeem call that sends that offer with receipt metadata. refund makes a single
 * reverse call with the original label. Both use the service URL and key, which are loaded once at
 * class load from application settings for the current location and organisation. Both map results
 * the same way: transport failure first, then an error object in the body, then a status other
 * than succeeded.
 */
package com.bririren.epbsgneapub;

import com.bririren.epbsgneapub.beans.Skuline;
import com.bririren.epbsgneapub.utl.HttpClientApache;
import com.bririren.persistence.utl.BusinessUtility;
import com.solrolin.epbfrw.EpbSharedObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SgneapubApi {
    
    /**
     * Loaded once when the class initialises; paths are appended with no separator, so this
     * setting must end with a slash for URLs such as vouchers/prepare to resolve.
     */
    private static final String baseurl = BusinessUtility.getAppSetting("SAPAY",EpbSharedObjects.getLocId(),EpbSharedObjects.getOrgId(),"SGNEAPUBURL");
    /**
     * Sent with every request through HttpClientApache; the same key serves prepare, redeem and
     * reverse.
     */
    private static final String appKey = BusinessUtility.getAppSetting("SAPAY",EpbSharedObjects.getLocId(),EpbSharedObjects.getOrgId(),"SGNEAPUBAPPKEY");
    /**
     * Campaign under which the label is looked up, in both pay and refund.
     */
    private static final String NEA2 = "campaign_b7cbb363-880f-4822-946a-5a8f0b0924cf";
    private static final String RESPONSE_ERROR = "error";
    private static final String SLASH = "/";
    private static final String EMPTY = "";
    private static final String COMMA = ",";
    private static final String SPACE = " ";
    public static final String MSG_ID = "msgId";
    public static final String MSG = "msg";
    public static final String RETURN_FAIL = "Fail";
    public static final String RETURN_OK = "OK";
    
    //支付
    public static Map<String,String> pay(String docId,Date docDate,String pmId,String voucherId,BigDecimal payMoney,List<Skuline> lines,String userId){
        // Filled only on an exit path; MSG_ID is OK on success, Fail on a local rejection or
        // exception, or otherwise the transport's id or the service's error code.
        Map<String,String> returnMap = new HashMap<>();
        try{
            //1、准备buy 2、接受response提取offer 3、buy
            //prepare buy
            String callHttpUrl = baseurl + "vouchers/prepare";
            
            //验证码验证：campaign+验证码
            //campaign_id: 本SGNEA项目创建的campaign
            //label: 顾客提供的验证码
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("campaign_id",NEA2);
            jsonBody.put("label",voucherId);//验证码
            
            System.out.println("prepare step1");
	    Map<String,String> callMap = HttpClientApache.sendHttpsPost(callHttpUrl,appKey,null,jsonBody.toString());
            // A non-OK MSG_ID from the HTTP helper is passed through unchanged with its MSG; only
            // on OK is MSG treated as the JSON response body.
            if(!RETURN_OK.equals(callMap.get(MSG_ID))){
                //调用失败
                returnMap.put(MSG_ID, callMap.get(MSG_ID));
                returnMap.put(MSG, callMap.get(MSG));
                return returnMap;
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
            //当前凭证是否有效
            boolean allowRedemption = jsonObject.optBoolean("allow_redemption");
            if(!allowRedemption){
                returnMap.put(MSG_ID, RETURN_FAIL);
                returnMap.put(MSG, "Voucher had already been redeemed previously.");
                return returnMap;
            }
            //凭证面值
            long voucherValue = jsonObject.optLong("voucher_value");
            // Rejects when the voucher is worth more than the amount being paid: a voucher of 10
            // against payMoney 8 gives compareTo 1 and returns Fail, while 10 against 10 or 12
            // continues. A null payMoney throws and is reported through the catch block.
            if(BigDecimal.valueOf(voucherValue).compareTo(payMoney) > 0){
                returnMap.put(MSG_ID, RETURN_FAIL);
                returnMap.put(MSG, "Over paied, Balance is "+voucherValue);
                return returnMap;
            }
            System.out.println("voucherValue:"+voucherValue);
            //offer
            String offer = jsonObject.optString("offer");
            System.out.println("offer:"+offer);
            
            // A fresh body for the redeem call; it carries the offer from prepare, which ties the
            // redemption to the label just checked.
            jsonBody = new JSONObject();
            jsonBody.put("offer",offer);
            JSONObject metadataJsonObject = new JSONObject();
            metadataJsonObject.put("receipt_id",docId);//POS SI
            // Claims the full voucher value as a string rather than payMoney; a value of 10 is
            // sent as "10".
            metadataJsonObject.put("claim_amount",voucherValue+EMPTY);//POS SI，兑换金额
            String claimItems = EMPTY;
            // Joins stock ids with a comma and a space: ids A and B give "A, B", and an empty list
            // leaves the field empty.
            for(Skuline skuline : lines){
                if(EMPTY.equals(claimItems)){
                    claimItems = skuline.getStkId();
                }else{
                    claimItems = claimItems + COMMA + SPACE + skuline.getStkId();
                }
            }
            metadataJsonObject.put("claim_items",claimItems);//POS SI 商品编号
            
            jsonBody.put("redemption_metadata", metadataJsonObject);
            System.out.println("prepare step2:"+jsonBody.toString());
            //buy
            callHttpUrl = baseurl + "vouchers/redeem";
            callMap = HttpClientApache.sendHttpsPost(callHttpUrl,appKey,null,jsonBody.toString());
            
            if(!RETURN_OK.equals(callMap.get(MSG_ID))){
                //调用失败
                returnMap.put(MSG_ID, callMap.get(MSG_ID));
                returnMap.put(MSG, callMap.get(MSG));
                return returnMap;
            }
            responseData = callMap.get(MSG);
            // The redeem response goes through the same error checks as prepare before its status
            // is read.
            jsonObject = new JSONObject(responseData);
            //返回error
            if(jsonObject.opt(RESPONSE_ERROR) != null){
                JSONObject errorJsonObject = jsonObject.optJSONObject(RESPONSE_ERROR);
                returnMap.put(MSG_ID, errorJsonObject.optString("code"));
                returnMap.put(MSG, errorJsonObject.optString("message"));
                return returnMap;
            }
            String status = jsonObject.optString("status");
            //支付成功
            if("succeeded".equals(status)){
                returnMap.put(MSG_ID, RETURN_OK);
                returnMap.put(MSG, EMPTY);
                // If the response has no voucher object this is null, and the next line throws,
                // which the catch block reports as Fail.
                JSONObject voucherJsonObject = jsonObject.optJSONObject("voucher");
                returnMap.put("campaign_id", voucherJsonObject.optString("campaign_id"));
                returnMap.put("voucher_id", voucherJsonObject.optString("voucher_id"));
                returnMap.put("label", voucherJsonObject.optString("label"));
                // opt plus an empty string turns a missing value into the text null and a number
                // into its decimal text.
                returnMap.put("voucher_value", voucherJsonObject.opt("voucher_value")+EMPTY);
                return returnMap;
            }else{
                //不成功
                returnMap.put(MSG_ID, RETURN_FAIL);
                returnMap.put(MSG, "Failed to redemption");
                return returnMap;
            }
        }catch(Throwable throwable){
            returnMap.put(MSG_ID, RETURN_FAIL);
            returnMap.put(MSG, "Failed to redemption:"+throwable.getMessage());
            return returnMap;
        }
    }
    
    //退款
    public static Map<String,String> refund(String oriDocId,String docId,Date docDate,String pmId,String oriVoucherId,String oriLable,BigDecimal payMoney,String userId){
        Map<String,String> returnMap = new HashMap<>();
        try{
            //退款
            String callHttpUrl = baseurl + "vouchers/reverse";
            // Reverse is addressed by the campaign and the original label alone, so no prepare
            // step or offer is needed.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("campaign_id",NEA2);//本SGNEA项目创建的campaign
            jsonBody.put("label",oriLable);//顾客提供的验证码
            
            //退款只需要跟NEA交互一次
            System.out.println(jsonBody.toString());
            Map<String,String> callMap = HttpClientApache.sendHttpsPost(callHttpUrl,appKey,null,jsonBody.toString());
            
            if(!RETURN_OK.equals(callMap.get(MSG_ID))){
                //调用失败
                returnMap.put(MSG_ID, callMap.get(MSG_ID));
                returnMap.put(MSG, callMap.get(MSG));
                return returnMap;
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
            // Success and failure are mapped exactly as in pay, returning the same voucher fields.
            String status = jsonObject.optString("status");
            //退款成功
            if("succeeded".equals(status)){
                returnMap.put(MSG_ID, RETURN_OK);
                returnMap.put(MSG, EMPTY);
                JSONObject voucherJsonObject = jsonObject.optJSONObject("voucher");
                returnMap.put("campaign_id", voucherJsonObject.optString("campaign_id"));
                returnMap.put("voucher_id", voucherJsonObject.optString("voucher_id"));
                returnMap.put("label", voucherJsonObject.optString("label"));
                returnMap.put("voucher_value", voucherJsonObject.opt("voucher_value")+EMPTY);
                return returnMap;
            }else{
                //不成功
                returnMap.put(MSG_ID, RETURN_FAIL);
                returnMap.put(MSG, "Failed to refund");
                return returnMap;
            }
        }catch(Throwable throwable){
            returnMap.put(MSG_ID, RETURN_FAIL);
            returnMap.put(MSG, "Failed to refund:"+throwable.getMessage());
            return returnMap;
        }
    }
    
    /**
     * Runs pay once with fixed sample arguments and discards the returned map.
     */
    public static void main(String[] args){
        System.out.println("--main--");
            
		List<Skuline> lines = new ArrayList<>();
		Skuline line = new Skuline();
		line.setStkId("LHL001");
		lines.add(line);
		pay("202101150001", new Date(), "pm001", "NEA2-TCWWWGZUBK", new BigDecimal(1000), lines, "Admin");
    }
}
