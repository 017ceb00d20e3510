package taltalix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import taltalix.server.CTermSrvManager;

public class CTermSmokeTest {
	@Test
	public void connectShowsSolutions() throws Exception {
		CTermSrvManager wServer = CTermTestTerminal.startServer();
		try (CTermTestTerminal wTerm = new CTermTestTerminal(wServer)) {
			String wScreen = wTerm.waitFor("SOL1");
			assertTrue(wScreen, wScreen.contains("DEMO"));
		} finally {
			wServer.destroy();
		}
	}
}
