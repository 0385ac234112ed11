/*
 * Stand-in for the app's backend server, which can't be had: the REST endpoints of rest/IRequest
 * that the app calls and the WebSocket that rest/WebSocketManager opens, served on this machine by
 * okhttp's MockWebServer. It does the work on stored data that backend-seed.json gives at start:
 * users keyed by mobile with SIP credentials (SIP user "005555" + mobile, domain this machine),
 * balances, bundles and numbers for sale and owned, vouchers, payment channels (their icons are
 * plain images in the resources' img/, served under img/) and orders, transactions, call
 * statements, reward offers, invitations and crash reports. See the README's list of stand-ins.
 *
 * API (static, one server per JVM; runs and tests call start() before the app makes a request):
 *   start()                      starts the server once, loads the seed data afresh and points the
 *                                app at it (system properties solredex.api.url, solredex.ws.url);
 *                                returns url(). stop() shuts it down.
 *   url()                        the REST base URL, as HttpHandler takes it.
 *   registerUser(mobile, nickName, devId, balance)  stores a new user; returns its UserInfo JSON.
 *   userInfo(mobile)             the stored user as UserInfo JSON, null when unknown.
 *   markOrderPaid(reference)     an unpaid payment order becomes paid: the balance is credited, a
 *                                top-up transaction written and 00221 pushed to the user.
 *   orders(), transactions(mobile), invitations(), crashReports(): what was stored.
 *   push(mobile, code, obj)      sends {"respCode", "respObj"} to the user's open sockets.
 *   openSockets(mobile)          how many WebSocket sessions the user has open.
 *
 * Rules: a request's app_sig is MD5Utils.getSign of its other fields' values (app_key aside) in
 * ascending order of the field names. A reply is {"respCode", "respObj"}: HttpResponse.SUCCESS,
 * or 00000 malformed request, 00202 unknown user, 00203 known user on another device (with the
 * user's id, nickName and avatar), 00210 balance short, 00401 bad signature, 00404 no such item,
 * order or offer, 00502 blocked account, 02301 unknown voucher, 02302 used voucher, 02508 unknown
 * transfer receiver, 02520 payment channel not available, 04521 payment not confirmed: payments
 * stay unpaid until a test's own markOrderPaid. Transaction types (the index into
 * R.array.deal_type): 0 top-up, 1 voucher, 2 transfer in, 3 transfer out, 4 bundle, 5 number,
 * 6 reward; a query for 7 (the last, "all") or more takes every type.
 */
package com.solredex.phone.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solredex.phone.rest.HttpResponse;
import com.solredex.phone.utils.MD5Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class BackendServer {
    private static final String API_PATH = "/webapi10/app/";
    private static final String WS_PATH = "/webapi10";
    // A bundle's codeList entries carry 6 characters ahead of the calling code, which the app's
    // bundle details drop before showing the code (as it drops them from the SIP user name).
    private static final String CODE_PREFIX = "005555";
    private static final long DAY = 24L * 3600 * 1000;
    private static final int TOPUP = 0, VOUCHER = 1, TRANSFER_IN = 2, TRANSFER_OUT = 3, BUNDLE = 4,
            NUMBER = 5, REWARD = 6, ALL = 7;
    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();

    private static MockWebServer sServer;
    private static Data sData;
    private static int sSequence;
    private static final Map<String, List<WebSocket>> sSockets = new HashMap<>();

    /** What is stored: the seed file's fields, then what the requests add. */
    private static final class Data {
        JsonObject appInfo;
        Map<String, Country> countries;
        JsonObject welcomeBundle;
        int didRentDays;
        List<User> users;
        List<JsonObject> bundlesForSale;
        List<JsonObject> didsForSale;
        Map<String, BigDecimal> vouchers;
        Map<String, List<JsonObject>> paymentChannels;
        Map<String, JsonArray> operators;
        Set<String> usedVouchers = new HashSet<>();
        JsonArray orders = new JsonArray();
        JsonArray invitations = new JsonArray();
        List<Map<String, String>> crashReports = new ArrayList<>();
    }

    private static final class Country {
        String code;
        String name;
    }

    private static final class User {
        String mobile;
        String devId;
        String fcmToken;
        String channelId;
        String nickName;
        String avatar;
        String pin;
        boolean blocked;
        BigDecimal balance = BigDecimal.ZERO;
        JsonArray bundle = new JsonArray();
        JsonArray userDID = new JsonArray();
        JsonArray callStatements = new JsonArray();
        JsonArray offers = new JsonArray();
        JsonArray transactions = new JsonArray();
    }

    /** A request refused with a response code (and, for some codes, data). */
    private static final class Refusal extends RuntimeException {
        final String code;
        final JsonElement obj;

        Refusal(String code, JsonElement obj) {
            super(code);
            this.code = code;
            this.obj = obj;
        }

        Refusal(String code) {
            this(code, null);
        }
    }

    private BackendServer() {}

    public static synchronized String start() {
        if (sServer == null) {
            MockWebServer server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return BackendServer.dispatch(request);
                }
            });
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sServer = server;
        }
        sData = load();
        sSequence = 1000;
        System.setProperty("solredex.api.url", url());
        System.setProperty("solredex.ws.url", "ws://" + sServer.getHostName() + ":" + sServer.getPort() + WS_PATH);
        return url();
    }

    public static synchronized void stop() {
        for (List<WebSocket> sockets : sSockets.values()) {
            for (WebSocket socket : sockets) {
                socket.close(1001, "server stopping");
            }
        }
        if (sServer != null) {
            try {
                sServer.shutdown();
            } catch (IOException e) {
                // the port is closed; a connection thread outlived the wait
                e.printStackTrace();
            }
            sServer = null;
        }
        sSockets.clear();
        System.clearProperty("solredex.api.url");
        System.clearProperty("solredex.ws.url");
    }

    public static synchronized String url() {
        return sServer.url(API_PATH).toString();
    }

    public static synchronized String registerUser(String mobile, String nickName, String devId, BigDecimal balance) {
        sData.users.remove(user(mobile));
        User user = newUser(mobile, nickName, devId);
        user.balance = balance.setScale(2, RoundingMode.HALF_UP);
        return GSON.toJson(userInfo(user));
    }

    public static synchronized String userInfo(String mobile) {
        User user = user(mobile);
        return user == null ? null : GSON.toJson(userInfo(user));
    }

    public static synchronized void markOrderPaid(String reference) {
        JsonObject order = null;
        for (JsonElement element : sData.orders) {
            if (element.getAsJsonObject().get("reference").getAsString().equals(reference)) {
                order = element.getAsJsonObject();
            }
        }
        if (order == null || !"unpaid".equals(order.get("status").getAsString())) {
            throw new IllegalStateException("no unpaid order " + reference);
        }
        order.addProperty("status", "paid");
        User user = user(order.get("mobile").getAsString());
        BigDecimal amount = order.get("amount").getAsBigDecimal();
        credit(user, amount, TOPUP);
        JsonObject notice = new JsonObject();
        notice.addProperty("mobile", user.mobile);
        notice.addProperty("topup_amount", amount);
        notice.addProperty("balance", user.balance);
        push(user.mobile, "00221", notice);
    }

    public static synchronized JsonArray orders() {
        return sData.orders.deepCopy();
    }

    public static synchronized JsonArray transactions(String mobile) {
        return user(mobile).transactions.deepCopy();
    }

    public static synchronized JsonArray invitations() {
        return sData.invitations.deepCopy();
    }

    public static synchronized List<Map<String, String>> crashReports() {
        return new ArrayList<>(sData.crashReports);
    }

    public static synchronized int push(String mobile, String code, JsonElement obj) {
        JsonObject message = new JsonObject();
        message.addProperty("respCode", code);
        message.add("respObj", obj);
        List<WebSocket> sockets = sSockets.getOrDefault(mobile, Collections.emptyList());
        for (WebSocket socket : sockets) {
            socket.send(GSON.toJson(message));
        }
        return sockets.size();
    }

    public static synchronized int openSockets(String mobile) {
        return sSockets.getOrDefault(mobile, Collections.emptyList()).size();
    }

    private static Data load() {
        try (Reader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8)) {
            Data data = GSON.fromJson(reader, Data.class);
            long now = System.currentTimeMillis();
            for (User user : data.users) {
                for (JsonElement statement : user.callStatements) {
                    JsonObject call = statement.getAsJsonObject();
                    call.addProperty("startedTime", now - call.remove("daysAgo").getAsLong() * DAY);
                }
            }
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals(WS_PATH)) {
            return openSocket(url.queryParameter("mobile"), url.queryParameter("appsig"));
        }
        if (!path.startsWith(API_PATH)) {
            return new MockResponse().setResponseCode(404);
        }
        String endpoint = path.substring(API_PATH.length());
        if (endpoint.startsWith("pay/")) {
            return orderPage(endpoint.substring(4));
        }
        if (endpoint.startsWith("img/")) {
            return image(endpoint);
        }
        Map<String, String> form = parseForm(request.getBody().readUtf8());
        JsonObject reply = new JsonObject();
        String body;
        synchronized (BackendServer.class) {
            try {
                if (!signed(form)) {
                    throw new Refusal("00401");
                }
                JsonElement data = handle(endpoint, form);
                reply.addProperty("respCode", HttpResponse.SUCCESS);
                reply.add("respObj", data);
            } catch (Refusal refusal) {
                reply.addProperty("respCode", refusal.code);
                reply.add("respObj", refusal.obj);
            } catch (NumberFormatException e) {
                reply.addProperty("respCode", HttpResponse.FAILURE);
            }
            body = GSON.toJson(reply);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static JsonElement handle(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "create-user":
                return createUser(form);
            case "login":
                return login(form);
            case "query-contacts":
                return queryContacts(form);
            case "create-online-po-reference":
                return createOrder(form);
            case "process-adyen-payments":
            case "adyen-details":
                return cardPayment(endpoint, form);
            case "pre_start_call":
                return preStartCall(form);
            case "query-operator-in-country":
                return sData.operators.getOrDefault(form.get("ctry_iso"), new JsonArray());
            case "query-call-statement-by-month":
                return callStatements(form);
            case "purchase-bundle":
                return purchaseBundle(form);
            case "query-transaction-record":
                return transactions(form);
            case "accept-marketing-action":
                return acceptOffer(form);
            case "get-available-bundles-for-sale":
                return GSON.toJsonTree(sData.bundlesForSale);
            case "get-available-dids-in-country":
                return didsForSale(form.get("ctry_iso"));
            case "purchase-did":
                return purchaseDid(form);
            case "get-payment-methods-in-country":
                return paymentChannels(form.get("ctry_iso"));
            case "redeem-voucher-code":
                return redeemVoucher(form);
            case "transfer-credit":
                return transferCredit(form);
            case "log-sms-invitation":
                return logInvitation(form);
            case "collect-app-exception":
                form.remove("app_key");
                form.remove("app_sig");
                sData.crashReports.add(form);
                return null;
            default:
                throw new Refusal("00404");
        }
    }

    private static JsonElement createUser(Map<String, String> form) {
        String mobile = required(form, "mobile");
        User user = user(mobile);
        if (user == null) {
            user = newUser(mobile, form.get("nick_name"), form.get("dev_id"));
            user.avatar = form.get("avatar");
            user.channelId = form.get("channel_id");
            String iso = form.get("wel_bundle_ncc");
            Country country = iso == null ? null : sData.countries.get(iso);
            if (country != null) {
                JsonObject gift = sData.welcomeBundle.deepCopy();
                gift.addProperty("id", "UB" + ++sSequence);
                gift.addProperty("type", 1);
                gift.addProperty("rentFee", 0);
                gift.add("ctryList", GSON.toJsonTree(Collections.singletonList(iso)));
                gift.add("codeList", GSON.toJsonTree(Collections.singletonList(CODE_PREFIX + country.code)));
                user.bundle.add(gift);
            }
        } else {
            user.devId = form.get("dev_id");
        }
        user.fcmToken = form.get("g_fcm_token");
        return userInfo(user);
    }

    private static JsonElement login(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        String devId = form.get("dev_id");
        if (user.devId != null && !user.devId.equals(devId)) {
            JsonObject known = new JsonObject();
            known.addProperty("id", user.mobile);
            known.addProperty("nickName", nickName(user));
            known.addProperty("avatar", user.avatar);
            throw new Refusal("00203", known);
        }
        user.devId = devId;
        user.fcmToken = form.get("g_fcm_token");
        return userInfo(user);
    }

    /** The sent numbers, unchanged, that are users' mobiles, with or without the country code. */
    private static JsonElement queryContacts(Map<String, String> form) {
        JsonArray found = new JsonArray();
        for (String number : required(form, "contacts").split(";")) {
            for (User user : sData.users) {
                if (user.mobile.equals(number) || number.length() >= 7 && user.mobile.endsWith(number)) {
                    found.add(number);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Who a caller's callee is, before the call: an app user is reached under "005555" + mobile,
     * any other number as dialled; the calling code is the longest stored one the number starts
     * with (00404 when none).
     */
    private static JsonElement preStartCall(Map<String, String> form) {
        knownUser(form, "caller");
        String number = required(form, "callee");
        String ncc = "";
        for (Country country : sData.countries.values()) {
            if (number.startsWith(country.code) && country.code.length() > ncc.length()) {
                ncc = country.code;
            }
        }
        if (ncc.isEmpty()) {
            throw new Refusal("00404");
        }
        User callee = user(number);
        JsonObject reply = new JsonObject();
        reply.addProperty("number", callee == null ? number : "005555" + number);
        reply.addProperty("ncc", ncc);
        reply.addProperty("calleeType", callee == null ? 2 : 1);
        reply.addProperty("name", callee == null ? "" : nickName(callee));
        return reply;
    }

    private static JsonElement createOrder(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        if (user.blocked) {
            throw new Refusal("00502");
        }
        JsonObject channel = null;
        for (JsonObject candidate : sData.paymentChannels.getOrDefault(form.get("country_iso"), Collections.emptyList())) {
            if (candidate.get("name").getAsString().equals(form.get("pymt_name"))
                    && candidate.get("isAvailable").getAsInt() == 1) {
                channel = candidate;
            }
        }
        if (channel == null) {
            throw new Refusal("02520");
        }
        JsonObject order = new JsonObject();
        String reference = "PO" + ++sSequence;
        order.addProperty("reference", reference);
        order.addProperty("mobile", user.mobile);
        order.addProperty("amount", amount(form.get("amount")));
        order.addProperty("pymt_name", form.get("pymt_name"));
        order.addProperty("product_id", form.get("product_id"));
        order.addProperty("country_iso", form.get("country_iso"));
        order.addProperty("type", channel.get("type").getAsString());
        order.addProperty("status", "unpaid");
        sData.orders.add(order);
        JsonObject reply = new JsonObject();
        reply.addProperty("reference", reference);
        reply.addProperty("type", channel.get("type").getAsString());
        if (channel.has("data")) {
            reply.addProperty("data", channel.get("data").getAsString());
        } else {
            reply.addProperty("obj", url() + "pay/" + reference);
        }
        return reply;
    }

    /** The card details go with the user's latest unpaid card order; it stays unpaid. */
    private static JsonElement cardPayment(String endpoint, Map<String, String> form) {
        User user = knownUser(form, "mobile");
        if (user.blocked) {
            throw new Refusal("00502");
        }
        BigDecimal amount = form.containsKey("amount") ? amount(form.get("amount")) : null;
        JsonObject order = null;
        for (JsonElement element : sData.orders) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.get("mobile").getAsString().equals(user.mobile)
                    && candidate.get("type").getAsString().equals("03")
                    && candidate.get("status").getAsString().equals("unpaid")
                    && (amount == null || candidate.get("amount").getAsBigDecimal().compareTo(amount) == 0)) {
                order = candidate;
            }
        }
        if (order == null) {
            throw new Refusal("00404");
        }
        order.addProperty(endpoint, form.containsKey("details") ? form.get("details") : form.get("holder_name"));
        throw new Refusal("04521");
    }

    private static JsonElement callStatements(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        Calendar from = Calendar.getInstance();
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), 1, 0, 0, 0);
        from.set(Calendar.MILLISECOND, 0);
        from.add(Calendar.MONTH, -Integer.parseInt(required(form, "req_month")));
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 1);
        JsonArray calls = new JsonArray();
        for (JsonElement call : user.callStatements) {
            long time = call.getAsJsonObject().get("startedTime").getAsLong();
            if (time >= from.getTimeInMillis() && time < to.getTimeInMillis()) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static JsonElement purchaseBundle(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        JsonObject item = null;
        for (JsonObject candidate : sData.bundlesForSale) {
            if (candidate.get("id").getAsString().equals(form.get("bundle_id"))) {
                item = candidate;
            }
        }
        if (item == null) {
            throw new Refusal("00404");
        }
        BigDecimal cost = item.get("cost").getAsBigDecimal();
        charge(user, cost, BUNDLE);
        List<String> isos = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        for (String iso : URLDecoder.decode(item.get("breakout").getAsString(), StandardCharsets.UTF_8).split(";")) {
            isos.add(iso);
            codes.add(CODE_PREFIX + sData.countries.get(iso).code);
        }
        JsonObject owned = new JsonObject();
        owned.addProperty("id", "UB" + ++sSequence);
        owned.addProperty("name", item.get("name").getAsString());
        owned.addProperty("type", 0);
        owned.addProperty("rmngMin", item.get("initMinutes").getAsInt());
        owned.addProperty("rmngDay", item.get("initDays").getAsInt());
        owned.addProperty("rentFee", cost);
        owned.add("ctryList", GSON.toJsonTree(isos));
        owned.add("codeList", GSON.toJsonTree(codes));
        user.bundle.add(owned);
        return update(user, "bundle", owned);
    }

    private static JsonElement transactions(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        long start = Long.parseLong(required(form, "start_date"));
        long end = Long.parseLong(required(form, "end_date"));
        int type = Integer.parseInt(required(form, "type"));
        JsonArray found = new JsonArray();
        for (JsonElement element : user.transactions) {
            JsonObject transaction = element.getAsJsonObject();
            long time = transaction.get("time").getAsLong();
            if (time >= start && time < end && (type >= ALL || transaction.get("type").getAsInt() == type)) {
                found.add(transaction);
            }
        }
        return found;
    }

    private static JsonElement acceptOffer(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        BigDecimal amount = amount(form.get("amount"));
        for (JsonElement element : user.offers) {
            JsonObject offer = element.getAsJsonObject();
            if (offer.get("type").getAsString().equals(form.get("type"))
                    && offer.get("amount").getAsBigDecimal().compareTo(amount) == 0) {
                user.offers.remove(element);
                credit(user, amount, REWARD);
                JsonObject result = new JsonObject();
                result.addProperty("amount", user.balance);
                return result;
            }
        }
        throw new Refusal("00404");
    }

    private static JsonElement didsForSale(String iso) {
        JsonArray found = new JsonArray();
        for (JsonObject did : sData.didsForSale) {
            if (did.get("ctryIso").getAsString().equals(iso)) {
                JsonObject item = new JsonObject();
                item.add("number", did.get("number"));
                item.add("countryCode", did.get("countryCode"));
                item.add("cost", did.get("cost"));
                found.add(item);
            }
        }
        return found;
    }

    private static JsonElement purchaseDid(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        String number = required(form, "localNum");
        long now = System.currentTimeMillis();
        JsonObject did = null;
        if ("new".equals(form.get("purchaseType"))) {
            JsonObject stock = null;
            for (JsonObject candidate : sData.didsForSale) {
                if (candidate.get("number").getAsString().equals(number)) {
                    stock = candidate;
                }
            }
            if (stock == null) {
                throw new Refusal("00404");
            }
            BigDecimal cost = stock.get("cost").getAsBigDecimal();
            charge(user, cost, NUMBER);
            sData.didsForSale.remove(stock);
            String iso = stock.get("ctryIso").getAsString();
            did = new JsonObject();
            did.addProperty("number", number);
            did.addProperty("ctryCode", stock.get("countryCode").getAsString());
            did.addProperty("ctryIso", iso);
            did.addProperty("countryName", sData.countries.get(iso).name);
            did.addProperty("rmngDay", sData.didRentDays);
            did.addProperty("renewable", true);
            did.addProperty("lastAllocatedDate", now + sData.didRentDays * DAY);
            did.addProperty("sellingPrice", cost);
            user.userDID.add(did);
        } else if ("renew".equals(form.get("purchaseType"))) {
            for (JsonElement element : user.userDID) {
                if (element.getAsJsonObject().get("number").getAsString().equals(number)) {
                    did = element.getAsJsonObject();
                }
            }
            if (did == null) {
                throw new Refusal("00404");
            }
            charge(user, did.get("sellingPrice").getAsBigDecimal(), NUMBER);
            long until = Math.max(now, did.get("lastAllocatedDate").getAsLong()) + sData.didRentDays * DAY;
            did.addProperty("lastAllocatedDate", until);
            did.addProperty("rmngDay", (until - now) / DAY);
        } else {
            throw new Refusal(HttpResponse.FAILURE);
        }
        return update(user, "did", did);
    }

    private static JsonElement paymentChannels(String iso) {
        JsonArray found = new JsonArray();
        for (JsonObject channel : sData.paymentChannels.getOrDefault(iso, Collections.emptyList())) {
            JsonObject item = new JsonObject();
            item.add("name", channel.get("name"));
            item.add("icon", channel.get("icon"));
            item.add("isAvailable", channel.get("isAvailable"));
            found.add(item);
        }
        return found;
    }

    private static JsonElement redeemVoucher(Map<String, String> form) {
        User user = knownUser(form, "mobile");
        String sno = required(form, "voucher_sno");
        BigDecimal value = sData.vouchers.get(sno);
        if (value == null) {
            throw new Refusal("02301");
        }
        if (!sData.usedVouchers.add(sno)) {
            throw new Refusal("02302");
        }
        credit(user, value, VOUCHER);
        return new JsonPrimitive(user.balance);
    }

    private static JsonElement transferCredit(Map<String, String> form) {
        User sender = knownUser(form, "transfer_from");
        if (sender.blocked) {
            throw new Refusal("00502");
        }
        User receiver = user(form.get("transfer_to"));
        if (receiver == null || receiver == sender) {
            throw new Refusal("02508");
        }
        BigDecimal amount = amount(form.get("amount"));
        charge(sender, amount, TRANSFER_OUT);
        credit(receiver, amount, TRANSFER_IN);
        JsonObject notice = new JsonObject();
        notice.addProperty("transfer_from", sender.mobile);
        notice.addProperty("transfer_amount", amount);
        notice.addProperty("balance", receiver.balance);
        push(receiver.mobile, "00211", notice);
        return new JsonPrimitive(sender.balance);
    }

    private static JsonElement logInvitation(Map<String, String> form) {
        JsonObject invitation = new JsonObject();
        invitation.addProperty("inviter", required(form, "inviter"));
        invitation.add("invitee", GSON.toJsonTree(required(form, "invitee").split(";")));
        invitation.addProperty("time", System.currentTimeMillis());
        sData.invitations.add(invitation);
        return null;
    }

    private static MockResponse openSocket(String mobile, String appsig) {
        synchronized (BackendServer.class) {
            if (mobile == null || user(mobile) == null || !MD5Utils.getSign(mobile).equals(appsig)) {
                return new MockResponse().setResponseCode(401);
            }
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (BackendServer.class) {
                    sSockets.computeIfAbsent(mobile, key -> new ArrayList<>()).add(webSocket);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                drop(mobile, webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                drop(mobile, webSocket);
            }
        });
    }

    private static synchronized void drop(String mobile, WebSocket webSocket) {
        sSockets.getOrDefault(mobile, new ArrayList<>()).remove(webSocket);
    }

    /** The page a gateway's payment URL opens: the order and whether it is paid. */
    private static synchronized MockResponse orderPage(String reference) {
        for (JsonElement element : sData.orders) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("reference").getAsString().equals(reference)) {
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><body><h3>Order " + reference + "</h3><p>$ " + order.get("amount").getAsString()
                                + " by " + order.get("pymt_name").getAsString() + ": " + order.get("status").getAsString()
                                + "</p></body></html>");
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A payment channel's icon, as its "icon" names it: a plain image from the resources' img/. */
    private static MockResponse image(String path) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().readFrom(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                form.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The form is a TreeMap, so its values come in ascending order of the field names. */
    private static boolean signed(Map<String, String> form) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().equals("app_key") && !field.getKey().equals("app_sig")) {
                values.add(field.getValue());
            }
        }
        return MD5Utils.getSign(values.toArray(new String[0])).equals(form.get("app_sig"));
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal(HttpResponse.FAILURE);
        }
        return value;
    }

    private static BigDecimal amount(String text) {
        BigDecimal amount = new BigDecimal(text == null ? "" : text);
        if (amount.signum() <= 0) {
            throw new Refusal(HttpResponse.FAILURE);
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static User user(String mobile) {
        for (User user : sData.users) {
            if (user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private static User knownUser(Map<String, String> form, String field) {
        User user = user(form.get(field));
        if (user == null) {
            throw new Refusal("00202");
        }
        return user;
    }

    private static User newUser(String mobile, String nickName, String devId) {
        User user = new User();
        user.mobile = mobile;
        user.nickName = nickName;
        user.avatar = "";
        user.devId = devId;
        user.pin = String.format("%08d", RANDOM.nextInt(100_000_000));
        sData.users.add(user);
        return user;
    }

    /** The nickname kept as received, URL-encoded as every reply carries it and the app decodes it. */
    private static String nickName(User user) {
        return user.nickName == null ? null : URLEncoder.encode(user.nickName, StandardCharsets.UTF_8);
    }

    private static JsonObject userInfo(User user) {
        JsonObject account = new JsonObject();
        account.addProperty("balance", user.balance);
        account.add("bundle", user.bundle);
        JsonObject phone = new JsonObject();
        phone.addProperty("id", "005555" + user.mobile);
        phone.addProperty("svrIP", sServer.getHostName());
        phone.addProperty("pin", user.pin);
        JsonObject info = new JsonObject();
        info.add("appInfo", sData.appInfo);
        info.addProperty("id", user.mobile);
        info.addProperty("nickName", nickName(user));
        info.addProperty("avatar", user.avatar);
        info.add("userAccount", account);
        info.add("userDID", user.userDID);
        info.add("userPhone", phone);
        return info;
    }

    private static JsonObject update(User user, String name, JsonObject item) {
        JsonObject update = new JsonObject();
        update.addProperty("balance", user.balance);
        update.add(name, item);
        return update;
    }

    private static void charge(User user, BigDecimal amount, int type) {
        if (user.balance.compareTo(amount) < 0) {
            throw new Refusal("00210");
        }
        user.balance = user.balance.subtract(amount).setScale(2, RoundingMode.HALF_UP);
        record(user, type, amount.negate());
    }

    private static void credit(User user, BigDecimal amount, int type) {
        user.balance = user.balance.add(amount).setScale(2, RoundingMode.HALF_UP);
        record(user, type, amount);
    }

    private static void record(User user, int type, BigDecimal amount) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("time", System.currentTimeMillis());
        transaction.addProperty("type", type);
        transaction.addProperty("amount", amount);
        user.transactions.add(transaction);
    }
}
