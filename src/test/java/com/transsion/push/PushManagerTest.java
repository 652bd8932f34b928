package com.transsion.push;

import static org.junit.Assert.assertEquals;

import com.transsion.push.data.PushRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = PushServer.start(PushServer.DEFAULT_CONFIG);
        server.useAsProxy();
        TestSupport.resetSdk();
    }

    @After
    public void tearDown() {
        PushScheduler.getInstance().stopTimer();
        server.stop();
    }

    @Test
    public void initReportsTokenAndSavesServerConfig() throws Exception {
        PushManager.getInstance().init(RuntimeEnvironment.getApplication(), true);
        TestSupport.waitFor(() -> server.getReports() == 2 && PushRepository.getInstance().getLocalConfig() != null);
        assertEquals(3, PushRepository.getInstance().getLocalConfig().version);
        System.out.println(server.getApps());
    }
}
