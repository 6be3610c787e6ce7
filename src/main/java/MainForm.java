/*
 * Runs the client's periodic work and handles the friend-list and online-status replies.
 * startTimer calls run() every 500 ms on a Timer thread. Each tick advances the progress display,
 * the friend list and the connection manager, polls messages every 30 ticks and requests pending
 * info every 20. Once enableRefresh is called, it also queries online status every 120 ticks, or
 * every 360 after the first successful status reply. A LIST reply finishes login, shows the friend
 * list and starts the first status query, whose QUERY_STAT reply updates online records.
 * handleIdle arms a countdown that stops tick work and quits.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public class MainForm extends TimerTask implements HttpResponseHandler {

	/**
	 * Null while stopped; startTimer and stopTimer use null as the running flag.
	 */
	private Timer refreshTimer = null;

	/**
	 * Counts 500 ms ticks. Each status query and enableRefresh reset it, which also restarts the
	 * 30- and 20-tick polling cycles.
	 */
	private int tickCount = 0;

	/**
	 * Stays true until the first successful QUERY_STAT reply; while true, a LIST reply reloads the
	 * friend list, and the first status reply reloads storage and chat logs once.
	 */
	public boolean firstLoad = true;

	private boolean refreshEnabled = false;

	/**
	 * Set by a successful QUERY_STAT and selects the longer 360-tick interval; disableRefresh
	 * clears it so the next enable starts at 120 again.
	 */
	private boolean hasStatusResult = false;

	/**
	 * 0 means no quit is pending. handleIdle sets it to 1, and a second handleIdle quits at once.
	 */
	private int quitCountdown = 0;

	public void showMainScreen() {
			KQQMIDlet.display.setCurrent(KQQMIDlet.friendListScreen);
			KQQMIDlet.friendListScreen.start();

	}

	public Displayable getDisplay() {
		return KQQMIDlet.friendListScreen;
	}

	public void handleIdle() {
		if (quitCountdown == 0) {
			quitCountdown = 1;
		} else {
			KQQMIDlet.instance.quit();
		}
	}

	public void startTimer() {
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			// Guarded so only one timer exists. Ticks start after 500 ms and repeat every 500 ms.
			// A cancelled task cannot be scheduled again, so each start takes a new one.
			refreshTimer.schedule(new TimerTask() {
				public void run() {
					MainForm.this.run();
				}
			}, 500, 500);
		}
	}

	public void stopTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}


	public void enableRefresh() {
		// The guard keeps a repeated call from resetting tickCount and postponing the next status
		// query.
		if (!refreshEnabled) {
			tickCount = 0;
			refreshEnabled = true;
		}

	}

	public void disableRefresh() {
		refreshEnabled = false;
		hasStatusResult = false;
	}

	
	/**
	 * While a quit is pending, nothing else runs on a tick, not even the splash screen tick.
	 */
	public void run() {
		if (quitCountdown != 0) {
			quitCountdown++;
			// Counting up from 1, the 30th tick brings it to 31, so the quit comes 30 ticks, about
			// 15 s, after handleIdle.
			if (quitCountdown > 30) {
				KQQMIDlet.instance.quit();
			}
			return;
		}

		KQQMIDlet.instance.tickProgress();
			
			tickCount++;
			KQQMIDlet.friendListScreen.tick();
			KQQMIDlet.connectionManager.tick();

			// At 500 ms per tick, 30 ticks is about 15 s and 20 about 10 s.
			if (tickCount % 30 == 0) {
				KQQMIDlet.inbox.pollMessages();
			}

			if (tickCount % 20 == 0) {
				KQQMIDlet.storage.requestPendingInfo();
			}

			if (refreshEnabled) {
				// 120 ticks is about 60 s and 360 about 180 s. The counter is reset before the
				// query so the next query waits a full interval.
				int interval = hasStatusResult ? 360 : 120;
				if (tickCount >= interval) {
					tickCount = 0;
					KQQMIDlet.connectionManager.queryStatus(this);
				}
			}

		if (KQQMIDlet.splashScreen != null) {
			KQQMIDlet.splashScreen.tick();
		}

	}

	/**
	 * Stores one user's status and redraws the whole friend list.
	 */
	public void onRecordUpdate(String uin, String status) {
		KQQMIDlet.storage.setStatus(uin, status);

		KQQMIDlet.friendListScreen.reloadList();
	}

	/**
	 * The branch is chosen from CMD and RES; any other command, or a RES other than "0", is only
	 * logged.
	 */
	public void handleHttpResponse(String request, String str) {
		String cmd = StoreUtil.getQueryParam("CMD", str)
				.toUpperCase();
		String res = StoreUtil.getQueryParam("RES", str);
		String[] items;
		String[] fcs;
		String[] sts;
		String[] nks;
		try {
			if (cmd.equals("QUERY_STAT") && res.equals("0")) {
				// get all friend who is online right now
				hasStatusResult = true;
				int i, j;
				String sn = StoreUtil.getQueryParam("SN", str);
				String un = StoreUtil.getQueryParam("UN", str);
				String fc = StoreUtil.getQueryParam("FC", str);
				String st = StoreUtil.getQueryParam("ST", str);
				String nk = StoreUtil.getQueryParam("NK", str);
				// SN is the count every list must match. A negative count skips both branches
				// below but still runs the reload steps after them.
				i = Integer.parseInt(sn);
				if (i > 0) {
					// Rejects counts the UN text is too short to hold before any array is sized
					// from SN; for example SN=5 with UN "1,2" (length 3) fails since 5 > 4.
					if (i > un.length() + 1) {
						StoreUtil.logMessage("getFriend return  wrong number UN:"
								+ sn);
						return;
					}
					items = new String[i];
					// UN, FC, NK and ST must each split into exactly SN fields. A mismatch returns
					// before storage changes, with hasStatusResult already set and the inbox
					// reload and storage.enable skipped.
					j = StoreUtil.splitCsv(items, un);
					if (i != j) {
						StoreUtil.logMessage("getFriend return  wrong number UN:"
								+ sn + j);
						return;
					}
					fcs = new String[i];
					j = StoreUtil.splitCsv(fcs, fc);
					if (i != j) {
						StoreUtil.logMessage("getFriend return  wrong number FC:"
								+ sn + j);
						return;
					}
					nks = new String[i];
					j = StoreUtil.splitCsv(nks, nk);
					if (i != j) {
						StoreUtil.logMessage("getFriend return  wrong number NK:"
								+ sn + j);
						return;
					}
					sts = new String[i];
					j = StoreUtil.splitCsv(sts, st);
					if (i != j) {
						StoreUtil.logMessage("getFriend return  wrong number ST:"
								+ sn + j);
						return;
					}

					// The four arrays, each of length SN, are passed in the order UN, NK, FC, ST.
					if (KQQMIDlet.storage.updateOnlineRecords(items,nks,fcs, sts) < 0) {
						StoreUtil.logMessage("updateOnlineRecord error");
						return;
					}
				} else if (i == 0) {
					// nobody is online: the friends shown online drop to offline
					items = new String[0];
					KQQMIDlet.storage.updateOnlineRecords(items, items, items, items);
				}

				// Runs only on the first successful status reply, after the online records have
				// been applied.
				if(firstLoad){
					firstLoad = false;
					KQQMIDlet.storage.reload();
					KQQMIDlet.chatLogs.loadEntries();
				}

				// every thing is done, re-draw the screen
				KQQMIDlet.inbox.reloadList();

				KQQMIDlet.storage.enable();
					
			} else if (cmd.equals("LIST") && res.equals("0")) {
				// get all friend
				if (!KQQMIDlet.instance.loggingIn) {
					return;
				}
				// A LIST reply is acted on only while loggingIn is set.
				String sn = StoreUtil.getQueryParam("SN", str);
				int i = Integer.parseInt(sn);
				// listCount is set from SN even if the UN check below rejects the reply.
				KQQMIDlet.storage.listCount = i;
				if (i > 0) {
					String un = StoreUtil.getQueryParam("UN", str);
					if (i > un.length() + 1) {
						StoreUtil
								.logMessage("getList return  wrong number:"
										+ sn);
						return;
					}
					String[] ids = new String[i];
					int j = StoreUtil.splitCsv(ids, un);
					if (i != j) {
						StoreUtil
								.logMessage("getList return  wrong number:"
										+ sn + j);
						return;
					}

					if (KQQMIDlet.storage.addRecords(ids) < 0) {
						StoreUtil.logMessage("buildRecord error");
						return;
					}

				}
				if (firstLoad) {
					KQQMIDlet.friendListScreen.reloadList();
				}
				// loggingIn is cleared before the friend list is shown, so a repeated LIST reply
				// is dropped. The status query and enableRefresh below then start the refresh
				// cycle.
				KQQMIDlet.instance.loggingIn = false;
				showMainScreen();
				KQQMIDlet.instance.resetProgressMode();
			
				if (KQQMIDlet.storage.getFriendCount() == 0) {
					// no user
					StoreUtil.logMessage("no user");
					KQQMIDlet.instance.showAlert(KQQMIDlet.strings.mobileQQ,
							KQQMIDlet.strings.noFriendsMessage,
							KQQMIDlet.friendListScreen);
				}
				KQQMIDlet.connectionManager.queryStatus(this);
				enableRefresh();

			} else {
				StoreUtil
						.logMessage("getfriendlisterror-error response："
								+ str);
			}
		} catch (NumberFormatException e) {
			// A malformed SN is only logged; any other exception is also reported through the
			// MIDlet's handleHttpError.
			StoreUtil
					.logMessage("error in mainform-receiveHttpResponse:wrong numberformat");
			StoreUtil.logError(e);
		} catch (Exception e) {
			StoreUtil.logMessage("error in mainform-receiveHttpResponse");
			StoreUtil.logError(e);
			KQQMIDlet.instance.handleHttpError(null, null);
		}

	}

	/**
	 * Failures are logged and passed to the MIDlet with null arguments.
	 */
	public void handleHttpError(String request, String str) {
		StoreUtil.logMessage("mainform-handleHttpError:"+str);
		KQQMIDlet.instance.handleHttpError(null,null);
	}

	


}
