package voucherplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the voucher platform's HTTP JSON API, which can't be had here. It serves the campaign
 * voucher API under /nea/ (prepare, redeem, reverse) and the QR voucher API under /cfhp/ (redeem),
 * each behind its own key, holds the vouchers of a data file in memory and prints each request.
 * Start: VoucherServer PORT DATAFILE (see stubs/vouchers.json); it listens on 127.0.0.1 only.
 */
public class VoucherServer {
    private static final String KEY_HEADER = "X-Api-Key";
    private static final String IDEMPOTENCY_KEY_HEADER = "Idempotency-Key";
    private static final String SPACE = " ";
    private static final String REDEEMED = "redeemed";
    private final String neaKey;
    private final String cfhpKey;
    private final Map<String,JSONObject> vouchers = new HashMap<>();   // campaign_id + " " + label
    private final Map<String,JSONObject> offers = new HashMap<>();     // offer from prepare, until redeem spends it
    private final Map<String,JSONObject> qrs = new HashMap<>();
    private final Map<String,JSONObject> answers = new HashMap<>();    // first QR redemption answer by Idempotency-Key
    
    private VoucherServer(JSONObject data){
        JSONObject nea = data.getJSONObject("nea");
        neaKey = nea.getString("key");
        JSONObject campaigns = nea.getJSONObject("campaigns");
        for(String campaignId : campaigns.keySet()){
            JSONObject labels = campaigns.getJSONObject(campaignId);
            for(String label : labels.keySet()){
                vouchers.put(campaignId + SPACE + label, new JSONObject().put("campaign_id", campaignId)
                        .put("voucher_id", "voucher_" + UUID.randomUUID()).put("label", label)
                        .put("voucher_value", labels.getLong(label)).put(REDEEMED, false));
            }
        }
        JSONObject cfhp = data.getJSONObject("cfhp");
        cfhpKey = cfhp.getString("key");
        JSONObject values = cfhp.getJSONObject("qrs");
        for(String qr : values.keySet()){
            qrs.put(qr, new JSONObject().put("value", values.getLong(qr)).put(REDEEMED, false));
        }
    }
    
    public static HttpServer start(int port,String dataFile) throws IOException {
        VoucherServer platform = new VoucherServer(new JSONObject(Files.readString(Paths.get(dataFile))));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", platform::handle);
        server.start();
        return server;
    }
    
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Voucher server stand-in listening on 127.0.0.1:" + args[0]);
    }
    
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = exchange.getRequestHeaders().getFirst(KEY_HEADER);
        String idempotencyKey = exchange.getRequestHeaders().getFirst(IDEMPOTENCY_KEY_HEADER);
        System.out.println(exchange.getRequestMethod() + SPACE + path + " key=" + key + " idempotency=" + idempotencyKey + SPACE + body);
        JSONObject answer;
        try{
            boolean nea = path.startsWith("/nea/");
            if(!(nea ? neaKey : cfhpKey).equals(key)){
                answer = error("unauthorized", "Missing or wrong API key.");
            }else if(path.equals("/nea/vouchers/prepare")){
                answer = prepare(new JSONObject(body));
            }else if(path.equals("/nea/vouchers/redeem")){
                answer = redeem(new JSONObject(body));
            }else if(path.equals("/nea/vouchers/reverse")){
                answer = reverse(new JSONObject(body));
            }else if(path.equals("/cfhp/vouchers/redeem")){
                answer = redeemQr(idempotencyKey, new JSONObject(body));
            }else{
                answer = error("not_found", "No such endpoint: " + path);
            }
        }catch(JSONException ex){
            answer = error("bad_request", ex.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("error") ? 400 : 200, bytes.length);
        try(OutputStream out = exchange.getResponseBody()){
            out.write(bytes);
        }
    }
    
    private JSONObject prepare(JSONObject request){
        JSONObject voucher = vouchers.get(request.getString("campaign_id") + SPACE + request.getString("label"));
        if(voucher == null){
            return error("voucher_not_found", "No voucher with this label in this campaign.");
        }
        String offer = "offer_" + UUID.randomUUID();
        offers.put(offer, voucher);
        return new JSONObject().put("allow_redemption", !voucher.getBoolean(REDEEMED))
                .put("voucher_value", voucher.get("voucher_value")).put("offer", offer);
    }
    
    private JSONObject redeem(JSONObject request){
        JSONObject voucher = offers.remove(request.getString("offer"));
        if(voucher == null){
            return error("offer_invalid", "Unknown or spent offer.");
        }
        if(voucher.getBoolean(REDEEMED)){
            return error("voucher_redeemed", "Voucher has already been redeemed.");
        }
        voucher.put(REDEEMED, true).put("redemption_metadata", request.getJSONObject("redemption_metadata"));
        return succeeded(voucher);
    }
    
    private JSONObject reverse(JSONObject request){
        JSONObject voucher = vouchers.get(request.getString("campaign_id") + SPACE + request.getString("label"));
        if(voucher == null){
            return error("voucher_not_found", "No voucher with this label in this campaign.");
        }
        if(!voucher.getBoolean(REDEEMED)){
            return error("voucher_not_redeemed", "Voucher has not been redeemed.");
        }
        voucher.put(REDEEMED, false).remove("redemption_metadata");
        return succeeded(voucher);
    }
    
    private JSONObject redeemQr(String idempotencyKey,JSONObject request){
        if(idempotencyKey != null && answers.containsKey(idempotencyKey)){
            return answers.get(idempotencyKey);
        }
        JSONObject qr = qrs.get(request.getString("qr"));
        if(qr == null){
            return error("qr_not_found", "No voucher with this QR.");
        }
        if(qr.getBoolean(REDEEMED)){
            return error("voucher_redeemed", "Voucher has already been redeemed.");
        }
        qr.put(REDEEMED, true).put("metadata", request.get("metadata"));
        JSONObject answer = new JSONObject().put("status", "succeeded").put("transaction", new JSONObject()
                .put("id", "txn_" + UUID.randomUUID()).put("value", qr.get("value")).put("transaction", "redemption"));
        if(idempotencyKey != null){
            answers.put(idempotencyKey, answer);
        }
        return answer;
    }
    
    private static JSONObject succeeded(JSONObject voucher){
        return new JSONObject().put("status", "succeeded")
                .put("voucher", new JSONObject(voucher, "campaign_id", "voucher_id", "label", "voucher_value"));
    }
    
    private static JSONObject error(String code,String message){
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
