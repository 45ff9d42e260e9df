package com.brarilia.mavapi.apc.api;

import android.os.Build;

import com.brarilia.mavapi.MavapiAPC;
import com.brarilia.mavapi.apc.db.AntivirusPackageInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApcClient
{
    /**
     * Eager singleton. The constructor also fills the static service field, so service exists once
     * the class is loaded.
     */
    private final static ApcClient INSTANCE = new ApcClient();

    private static ApcService service;

    /**
     * Retrofit + Gson implementation of APC query call
     */
    private ApcClient()
    {
        // A short connect timeout keeps one query from stalling a scan for long. The pool holds at
        // most 5 idle connections for 10 seconds.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).connectionPool(new ConnectionPool(5, 10L, TimeUnit.SECONDS));
        // The mavapi.apc.url system property points the client at another service, e.g. a local stand-in
        Retrofit retrofit = new Retrofit.Builder().client(httpClient.build()).baseUrl(System.getProperty("mavapi.apc.url", "https://query-api.eu1.apc.example")).addConverterFactory(GsonConverterFactory.create()).build();
        service = retrofit.create(ApcService.class);
    }

    public static ApcClient getInstance()
    {
        return INSTANCE;
    }

    /**
     * Queries APC servers and fills apcDetection, apcCategory and apcTtl properties of the list elements.
     * Entries whose TTL has not expired yet are not queried again.
     *
     * @param apiKey        API key sent with the query
     * @param source        call site name
     * @param list          list of packages to be queried on APC
     * @return              the same list, with the elements found on the server updated
     */
    public List<AntivirusPackageInfo> query(String apiKey, String source, List<AntivirusPackageInfo> list) throws MavapiAPC.MavapiAPCException
    {
        ApcLocaleInfo locale = new ApcLocaleInfo(Locale.getDefault().getLanguage(), "N/A", "N/A", "N/A");
        DeviceInfo device = new DeviceInfo(Build.DEVICE, Build.MODEL, System.getProperty("os.arch"), Build.CPU_ABI, Build.VERSION.RELEASE);

        Gson g = new Gson();
        JsonObject hashes = new JsonObject();

        // 1. create a map of pkg name -> hash to be later used for determining the installer hash
        Map<String, String> sha256s = new HashMap<>();
        // Built from the whole list, so an installer's hash is found only when the installer
        // package is in the same list.
        for (AntivirusPackageInfo apk : list)
        {
            sha256s.put(apk.packageName, apk.sha256);
        }

        // 2. create the gson object array list of items
        boolean allCached = true;
        for (AntivirusPackageInfo apk : list)
        {
            // ignore the cached one
            if ((apk.apcTtl != null) && (apk.apcTtl > System.currentTimeMillis()))
            {
                continue;
            }
            allCached = false;

            // get items to be sent to server and build the payload
            ApcItem item = ApcItem.create(apk, sha256s.get(apk.packageInstaller), locale, device);
            // The payload is keyed by the APK hash. Two packages with the same hash collapse into
            // one entry.
            hashes.add(apk.sha256, g.toJsonTree(item));
        }

        // 3. no query to be done if all packages are cached
        if (allCached)
        {
            return list;
        }

        ApcQuery query = new ApcQuery(hashes, new ApcSource(source), 0);

        try
        {
            Response<ApcQuery> response = service.query(apiKey, query).execute();

            if (response.isSuccessful())
            {
                ApcQuery apcResponse = response.body();

                // A successful call with a missing or non-object body leaves the list unchanged
                // and is not treated as an error.
                if ((apcResponse != null) && apcResponse.getHashes().isJsonObject())
                {

                    // create a map of hash -> response
                    Map<String, ApcResponseEntry> hashToResponse = new HashMap<>();
                    Set<Map.Entry<String, JsonElement>> set = apcResponse.getHashes().getAsJsonObject().entrySet();
                    for (Map.Entry<String, JsonElement> e : set)
                    {
                        hashToResponse.put(e.getKey(), g.fromJson(e.getValue(), ApcResponseEntry.class));
                    }

                    long now = System.currentTimeMillis();
                    // update the fields in the item list
                    for (AntivirusPackageInfo item : list)
                    {
                        // Responses match by hash, so every list item with that hash gets the same
                        // result, including cached ones.
                        ApcResponseEntry rsp = hashToResponse.get(item.sha256);
                        if (rsp != null)
                        {
                            item.apcCategory = rsp.category;
                            // A null detection name becomes "" so a queried entry can be told
                            // apart from one never queried.
                            item.apcDetection = rsp.detectionName != null ? rsp.detectionName : "";
                            // The TTL arrives in seconds and becomes an absolute time in
                            // milliseconds. Example: ttl 3600 gives now + 3,600,000. A missing ttl
                            // throws on unboxing.
                            item.apcTtl = TimeUnit.SECONDS.toMillis(rsp.ttl) + now;
                        }
                    }
                }
            }
            else if (response.code() == 401)
            {
                throw new MavapiAPC.MavapiAPCException("Unauthorized! Please use a valid API key!");
            }
            else
            {
                throw new MavapiAPC.MavapiAPCException(response.code(), "Unsuccessful APC call!");
            }
        }
        catch (IOException e)
        {
            // Network failures are rethrown with the message only, without the original exception.
            throw new MavapiAPC.MavapiAPCException(e.getMessage());
        }

        return list;
    }
}
