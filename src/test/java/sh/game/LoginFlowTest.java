package sh.game;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import stubs.PlatformServer;

public class LoginFlowTest extends GameTestBase {

    @Test
    public void jsOnloadLogsInThroughThePagesAndSendsJsLogin() throws Exception {
        MainActivity main = startToGame();
        PlatformServer.Account account = loginToGame(main);

        List<String> sent = main.nativeAndroid.getSentMessages("nativeToJs");
        JsonObject login = new Gson().fromJson(sent.get(sent.size() - 1), JsonObject.class);
        assertEquals("js_login", login.get("cmd").getAsString());
        assertEquals(account.accountId, login.getAsJsonObject("body").get("uid").getAsString());
        assertEquals(server.requests("/api/sdk/user_info").get(0).token.length() > 0, true);
    }
}
