/*
 * Holds one rule that decides which network calls have their bodies captured; instances come only
 * from the nested Gson deserializer, because the constructor is private. The deserializer reads
 * id, url, method, status codes, expiry, size, duration and count from a JSON object, filling
 * defaults and logging a warning for each missing or blank part. A rule without a url or method
 * keeps null there and never matches. A request is tested with shouldBeUsedToCapture and
 * isStatusCodeCapturable, and each capture lowers the allowance through updateRemainingCount.
 * Equality and hashing depend on the rule id alone.
 */
package io.embrace.android.embracesdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.embracesdk.EmbraceLogger;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkBodyRule {
    /**
     * Shortest duration the deserializer accepts; a smaller value is logged and ignored, so
     * duration stays 0.
     */
    private static final int NETWORK_BODY_RULE_MIN_DURATION_MS = 5000;
    private static final int NETWORK_BODY_RULE_DEFAULT_MAX_COUNT = 5;
    public static final int NETWORK_BODY_RULE_DEFAULT_MAX_SIZE = 100 * 1024;

    private static final String NETWORK_BODY_RULE_ID_KEY = "id";
    private static final String NETWORK_BODY_RULE_URL_KEY = "url";
    private static final String NETWORK_BODY_RULE_METHOD_KEY = "method";
    private static final String NETWORK_BODY_RULE_STATUS_CODES_KEY = "status_codes";
    private static final String NETWORK_BODY_RULE_EXPIRES_IN_KEY = "expires_in";
    private static final String NETWORK_BODY_RULE_MAX_SIZE_KEY = "max_size";
    private static final String NETWORK_BODY_RULE_MAX_COUNT_KEY = "max_count";
    private static final String NETWORK_BODY_RULE_DURATION_KEY = "duration";

    private String url;
    private HashSet<Integer> statusCodes;
    private String method;
    private int maxSize;
    /**
     * Zero unless the JSON gave a value of at least the minimum; for example, 3000 is ignored and
     * 7000 is kept.
     */
    private int duration;
    private String ruleId;
    /**
     * Compiled from the url pattern and shared by every urlMatch call, so it is reset before each
     * use. A null matcher means the url was missing or blank.
     */
    private Matcher matcher;
    /**
     * Absolute epoch milliseconds, fixed when the rule is deserialized rather than when it is
     * first used.
     */
    private Long expireDate;
    private int maxCount;
    /**
     * Starts equal to maxCount and goes down by one for each updateRemainingCount call.
     */
    private int remainingCount;

    public String getUrl() {
        return url;
    }

    public Set<Integer> getStatusCodes() {
        return statusCodes;
    }

    public String getMethod() {
        return method;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getRuleId() {
        return ruleId;
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public Integer getRemainingCount() {
        return remainingCount;
    }

    /**
     * Synchronized so that concurrent captures do not lose a decrement.
     */
    public synchronized void updateRemainingCount(){
        remainingCount--;
    }

    /**
     * Synchronized because Matcher keeps state between reset and find, and concurrent callers
     * would corrupt each other's search.
     */
    private synchronized boolean urlMatch(String url){
        if (matcher == null){
            return false;
        }

        matcher.reset(url);
        return matcher.find();
    }

    /**
     * Only the count fields come from the newer rule; url, method, status codes, expiry, size and
     * duration keep this rule's values.
     */
    public void update(NetworkBodyRule newRemoteRule){
        // The boxed counts are compared with equals, not ==, since boxed values outside the small
        // cache are distinct objects. While the max count stays the same, this rule keeps its own
        // remaining count; a new max count starts the allowance again.
        if(!newRemoteRule.getMaxCount().equals(getMaxCount())){
            this.maxCount = newRemoteRule.getMaxCount();
            this.remainingCount = newRemoteRule.getRemainingCount();
        }
    }

    /**
     * Both checks must pass. The method is compared case-sensitively, so "get" does not match a
     * rule with "GET".
     */
    public boolean shouldBeUsedToCapture(@NonNull String url, @NonNull String method){
        if(this.method == null){
            return  false;
        }
        return this.method.equals(method) && urlMatch(url);
    }

    /**
     * A null or empty set captures nothing; for example, with codes [200, 500], 404 gives false
     * and 500 gives true.
     */
    public boolean isStatusCodeCapturable(int statusCode){
        if(statusCodes==null || statusCodes.isEmpty()){
            return false;
        }
        return statusCodes.contains(statusCode);
    }


    public static class NetworkBodyRuleDeserializer implements JsonDeserializer<NetworkBodyRule> {

        @Override
        synchronized public NetworkBodyRule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            NetworkBodyRule rule = new NetworkBodyRule();
            if(jsonObject.has(NETWORK_BODY_RULE_ID_KEY)){
                rule.ruleId = jsonObject.get(NETWORK_BODY_RULE_ID_KEY).getAsString();
            }else {
                // Every rule without an id gets the same empty id, so such rules are equal to one
                // another under equals.
                rule.ruleId = "";
                EmbraceLogger.logWarning("One body capture rule has an empty id.");
            }
            String url = "";
            if(jsonObject.has(NETWORK_BODY_RULE_URL_KEY)){
                url = jsonObject.get(NETWORK_BODY_RULE_URL_KEY).getAsString();
                if(url==null || url.isEmpty()){
                    EmbraceLogger.logWarning(String.format("The rule %s has an invalid url. The rule will not be used.",rule.ruleId));
                }else {
                    rule.url = url;
                    // DOTALL lets "." also match line breaks. The matcher's first input is the
                    // pattern text itself, which urlMatch replaces on each call.
                    rule.matcher = Pattern.compile(url, Pattern.DOTALL).matcher(url);
                }
            }else {
                EmbraceLogger.logWarning(String.format("The rule %s doesn't contain an url. The rule will not be used.",rule.ruleId));
            }
            if(jsonObject.has(NETWORK_BODY_RULE_METHOD_KEY)){
                String method = jsonObject.get(NETWORK_BODY_RULE_METHOD_KEY).getAsString();
                if(method==null||method.isEmpty()){
                    EmbraceLogger.logWarning(String.format("The rule %s has an invalid http method. The rule will not be used.",rule.ruleId));
                }
                else{
                    rule.method = method;
                }
            }else{
                EmbraceLogger.logWarning(String.format("The rule %s doesn't contain a http method. The rule will not be used.",rule.ruleId));
            }
            // status codes can be empty, this will be validated when using it
            if(jsonObject.has(NETWORK_BODY_RULE_STATUS_CODES_KEY)){
                // An empty JSON array still leaves an empty set, which isStatusCodeCapturable
                // treats the same as a missing one.
                rule.statusCodes = new HashSet<>();
                JsonArray statusCodes = jsonObject.getAsJsonArray(NETWORK_BODY_RULE_STATUS_CODES_KEY);
                for(int i=0; i< statusCodes.size();i++){
                    rule.statusCodes.add(statusCodes.get(i).getAsInt());
                }
            }
            // if expires_in is not defined, the rule will expire by default in 1 day
            if(jsonObject.has(NETWORK_BODY_RULE_EXPIRES_IN_KEY)){
                // expires_in is in seconds; for example, 3600 gives the current time plus
                // 3,600,000 ms.
                rule.expireDate = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(jsonObject.get(NETWORK_BODY_RULE_EXPIRES_IN_KEY).getAsInt());
            }else {
                rule.expireDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
            }
            // if max_size is not defined, the rule will be set to 100kb by default
            if(jsonObject.has(NETWORK_BODY_RULE_MAX_SIZE_KEY)){
                // Taken as given, with no lower or upper bound applied.
                rule.maxSize = jsonObject.get(NETWORK_BODY_RULE_MAX_SIZE_KEY).getAsInt();
            }else {
                rule.maxSize = NETWORK_BODY_RULE_DEFAULT_MAX_SIZE;
            }
            if (jsonObject.has(NETWORK_BODY_RULE_DURATION_KEY)) {
                int duration = jsonObject.get(NETWORK_BODY_RULE_DURATION_KEY).getAsInt();
                if (duration >= NETWORK_BODY_RULE_MIN_DURATION_MS) {
                    rule.duration = duration;
                } else {
                    EmbraceLogger.logDebug(String.format(Locale.getDefault(),
                            "Network capture rule for %s has duration %s ms, which is less than the allowed minimum %d ms. Duration will be ignored.",
                            url,
                            duration,
                            NETWORK_BODY_RULE_MIN_DURATION_MS));
                }
            }
            // by default, we'll capture up to NETWORK_BODY_RULE_DEFAULT_MAX_COUNT requests
            if(jsonObject.has(NETWORK_BODY_RULE_MAX_COUNT_KEY)){
                rule.maxCount = jsonObject.get(NETWORK_BODY_RULE_MAX_COUNT_KEY).getAsInt();
            }else {
                rule.maxCount = NETWORK_BODY_RULE_DEFAULT_MAX_COUNT;
            }

            // Set last so that it follows either the JSON max_count or the default of 5.
            rule.remainingCount = rule.maxCount;
            return rule;
        }
    }

    private NetworkBodyRule (){}

    @Override
    public boolean equals(@Nullable Object obj) {
        // A rule with a null id is unequal to everything, itself included.
        if(ruleId==null)
            return false;

        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if(((NetworkBodyRule) obj).ruleId==null)
            return false;
        return ((NetworkBodyRule) obj).ruleId.equals(this.ruleId);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal rules hash alike in sets and maps.
        return (ruleId != null ? ruleId.hashCode() : 0);
    }
}
