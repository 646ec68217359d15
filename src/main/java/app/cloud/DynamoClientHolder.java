package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

/**
 * Builds the DynamoDB client that AZ_DBManager uses, from the app's default preferences:
 * {@link #KEY_ENDPOINT} (the service address), {@link #KEY_ACCESS_KEY} and {@link #KEY_SECRET_KEY}.
 * No address is built in: with no endpoint set, getClient throws AmazonClientException, which
 * AZ_DBManager treats as an expected service failure.
 */
public class DynamoClientHolder {

    public static final String KEY_ENDPOINT = "cloud_endpoint";
    public static final String KEY_ACCESS_KEY = "cloud_access_key";
    public static final String KEY_SECRET_KEY = "cloud_secret_key";

    private final Context context;
    private AmazonDynamoDBClient client;

    public DynamoClientHolder(Context context) {
        this.context = context;
    }

    public synchronized AmazonDynamoDBClient getClient() {
        if (client == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String endpoint = prefs.getString(KEY_ENDPOINT, "");
            if (endpoint == null || endpoint.equals("")) {
                throw new AmazonClientException("No cloud endpoint set");
            }
            AmazonDynamoDBClient c = new AmazonDynamoDBClient(new BasicAWSCredentials(
                    prefs.getString(KEY_ACCESS_KEY, ""), prefs.getString(KEY_SECRET_KEY, "")));
            c.setEndpoint(endpoint);
            client = c;
        }
        return client;
    }
}
