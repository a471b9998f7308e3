/*
 * Client side of a game's online services: account registration, session check, tournament info,
 * race results, highscores, friends, social linking and billing sync over HTTP, plus local energy,
 * lottery, reward and save-state bookkeeping. Public starters store their inputs in static fields,
 * set the shared state code and spawn a thread whose run switch builds a request through
 * createRequest. sendRequest signs the URL, starts a second thread on the same instance to do the
 * HTTP exchange, and polls until a response code appears or cancelled is set. readResponse checks
 * the status word and signature, then readPayload applies keyed sections such as configuration,
 * tournament and history data before the endpoint's own result code and fields are read. Callers
 * see progress only through getState and the static getters, and loadState and saveState must keep
 * the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance is either a worker built by runAsync, whose requestType selects a case in run, or
 * an HTTP exchange built by createRequest with type 11, whose own thread runs performHttp while
 * the creating thread polls its responseCode.
 */
public final class ServerRequest implements Runnable {
	private static String baseUrl = "http://racing-server.example/";
	/**
	 * Shared progress code read through getState: starters set an in-progress value (1 session, 3
	 * tournament info, 4 race result, 5 highscores, 6 name change, 7 add friend, 8 remove friend,
	 * 12 social link, 13 social counts, 14 billing), workers finish with 2 or 9 on success, -1 on
	 * failure, -2 when add_friend returns result 2, -4 on cancel and -5 when the server answers
	 * with status 3.
	 */
	private static int state = 0;
	private static boolean ready = false;
	private static boolean nameChangePending = false;
	private int requestType;
	/**
	 * Set by cancelRequests and resetTournament and cleared by every starter; while true,
	 * sendRequest stops waiting for the HTTP thread and fails with state -4.
	 */
	private static boolean cancelled;
	private String url;
	private String path;
	private String method;
	private Hashtable params;
	private Vector pathParts;
	private int responseCode;
	private DataInputStream input;
	/**
	 * 0 until register succeeds, then 1; saveState, loadState and the sync blob carry the
	 * credential and race fields only when it is 1.
	 */
	private static byte accountState = 0;
	/**
	 * Result word read after the payload sections; sendRequest accepts 0, 2, 4, 15 and 16, and the
	 * run cases branch on it.
	 */
	private static int resultCode;
	private static String authToken = null;
	private static int userId = 0;
	/**
	 * Server clock in seconds from the last verified signed response, paired with the local
	 * millisecond clock at that moment; getServerTime extrapolates from the pair and isLotteryDue
	 * compares against the server value.
	 */
	private static int serverTimeAtSync = 0;
	private static long localTimeAtSync = 0L;
	/**
	 * Seed for nextRandom, taken from the low 32 bits of the clock at class load.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();
	private static boolean premium;
	private static boolean premiumChanged;
	private static int[] crcTable = new int[256];
	private static boolean tournamentActive = false;
	private static long tournamentEndTime;
	private static int eventIndex;
	private static byte level;
	private static int carClass;
	private static int tournamentId;
	private static int resultTime;
	private static int highscoreType = -1;
	private static int myRank;
	private static int myTime;
	/**
	 * Highscore rows as Object[] {rank, user id, name, time, status}, rebuilt by each highscores
	 * response and indexed by the getters and the friend helpers.
	 */
	private static Vector rankEntries = new Vector();
	/**
	 * Energy regeneration period in milliseconds; 600000 is ten minutes, used until parseConfig
	 * replaces it with the configured duration.
	 */
	private static int intervalMs = 600000;
	/**
	 * Energy points from 0 to 5; lastEnergyTime marks the start of the current regeneration
	 * period.
	 */
	private static int energy;
	private static long lastEnergyTime;
	private static boolean hasRaceResult;
	private static boolean raceSubmitted;
	/**
	 * Tournament id of the last submitted result, -1 after resetState; sent as the history
	 * parameter whenever it is non-negative.
	 */
	private static int lastHistoryId;
	private static long raceEndTime;
	/**
	 * Id of the history whose rewards were last applied; parseRankData grants rewards only when a
	 * newly received history id differs from it.
	 */
	private static int prevHistoryId;
	private static long prevRaceEndTime;
	private static String pendingName;
	private static String friendId;
	private static String friendName;
	private static String twitterId;
	private static String twitterSecret;
	private static String updateVersion;
	private static int updateLevel = -1;
	private static String updateUrl;
	private static int currentRank;
	private static int currentRankTime;
	private static String[] rankLabels = new String[3];
	private static int[] rankTimes = new int[3];
	private static Vector rewardList = new Vector();
	private static int twitterFriends;
	private static int twitterFollowers;
	/**
	 * Reward tiers by rank: columns 0 and 1 are the inclusive rank range (1, 2, 3, 4 to 10, 11 to
	 * 100), column 2 the cash reward and column 6 the unlock kind read by buildRewards;
	 * parseTierTable fills columns 2 to 6 from the server while keeping the ranges.
	 */
	private static int[][] tierTable = {
		{1, 1, 0, 0, 0, 0, 0},
		{2, 2, 0, 0, 0, 0, 0},
		{3, 3, 0, 0, 0, 0, 0},
		{4, 10, 0, 0, 0, 0, 0},
		{11, 100, 0, 0, 0, 0, 0}};
	/**
	 * Tables from the configuration blob, null until parseConfig succeeds; the get*Value helpers
	 * return the caller's fallback while they are null.
	 */
	private static int[][] boosterTable;
	private static int[][] carTable;
	private static byte[] gearCounts;
	private static int[][] gearOffsets;
	private static int[][] gearRatios;
	private static int[][] eventTable;
	private static int[][] defaultLotteryTable;
	private static int[][] lotteryTable;
	private static TextBuffer serverKey = null;
	/**
	 * Raw configuration blob last applied by parseConfig, written by saveState so loadState can
	 * reapply it without a network round trip.
	 */
	private static byte[] savedConfig;
	private static boolean registered;
	private static String billingUid = "";
	private static boolean billingChanged = false;
	/**
	 * When true and the account is registered, the next signed request carries the client_settings
	 * parameter; a successful response clears it.
	 */
	private static boolean needsSettingsSync = true;
	private static boolean preRaceUpdate;
	/**
	 * Failed request count, persisted across sessions and reset by a successful checkUser;
	 * isFailLimitReached reports when it exceeds 20.
	 */
	private static int failCount;
	private static String[] emptyPair;
	/**
	 * Server time of the last lottery roll, 0 when none; isLotteryDue measures the one-day wait
	 * from it.
	 */
	private static int lastLotteryServerTime;
	/**
	 * Per-slot lottery display: after a roll exactly one slot is non-zero, holding the prize kind
	 * or, for an empty prize, 1 on another slot.
	 */
	private static int[] lotteryPicks;
	private static int lotterySlot;
	private static String lotteryResult;
	/**
	 * Query values for the race log, filled by sendRaceLog and read by the case -1 worker; a null
	 * field is left out of the URL.
	 */
	private static String logUserId = null;
	private static String logTournamentId = null;
	private static String logEventIdx = null;
	private static String logEventType = null;
	private static String logRaceTime = null;
	private static String logRaceStatus = null;
	private static String logCarName = null;
	private static String logUsedBonus = null;
	/**
	 * Log keys: indices 0 to 6 name the boosters used by lottery kind 2, and rollLottery also
	 * indexes it by table row for cash prizes.
	 */
	public static String[] bonusKeys;
	private static String billingSource = null;
	private static String billingItemId = null;
	private static String billingItemComment = null;
	/**
	 * FIFO of award ids queued by the billing-uid exchange (0 for result 15, 1 for result 16 on a
	 * first registration) and drained by popPendingAward.
	 */
	private static Vector pendingAwards;

	/**
	 * Only type 11 instances get the HTTP fields; workers created by runAsync with other types
	 * leave method, params and pathParts null because they only dispatch in run.
	 */
	private ServerRequest(int type) {
		requestType = type;
		if (type == 11) {
			method = "POST";
			params = new Hashtable();
			pathParts = new Vector();
			responseCode = -1;
			input = null;
		}
	}

	/**
	 * Each call starts a fresh thread, so the caller returns at once and learns the outcome from
	 * state.
	 */
	private static void runAsync(int type) {
		new Thread(new ServerRequest(type)).start();
	}

	/**
	 * Reads a big-endian short length followed by that many UTF-8 bytes; a zero length yields an
	 * empty string without calling decodeUtf8.
	 */
	private static String readString(DataInputStream in) throws IOException {
		int length = in.readShort();
		if (length == 0) {
			return "";
		}
		byte[] bytes = new byte[length];
		in.read(bytes);
		return decodeUtf8(bytes);
	}

	private static String readShortString(DataInputStream in) throws IOException {
		// The length byte is masked to 0 to 255, so a prefix of 0xC8 means 200 bytes rather than
		// -56.
		int length = in.readByte() & 0xFF;
		if (length == 0) {
			return "";
		}
		byte[] bytes = new byte[length];
		in.read(bytes);
		return decodeUtf8(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// A zero length returns null rather than an empty array, so callers get null for an absent
		// blob.
		int length = in.readInt();
		if (length == 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.read(bytes);
		return bytes;
	}

	/**
	 * Dispatches on requestType. Every exception is swallowed at the end, so a failure that
	 * escapes a case leaves state at whatever value it last held.
	 */
	public final void run() {
		try {
			switch (requestType) {
				case -2: {
					// Billing log: the URL is built here from the static billing fields with null
					// fields skipped, so createRequest gets null parts and the prebuilt URL is set
					// directly.
					String url = baseUrl + "billing_log/?" + "tester_name=Undefined";
					if (billingSource != null) {
						url += "&source=" + billingSource;
					}
					if (billingItemId != null) {
						url += "&item_id=" + billingItemId;
					}
					if (billingItemComment != null) {
						url += "&item_comment=" + billingItemComment;
					}
					// With no params performHttp sends no body, and since no thread polls this
					// instance its response is dropped.
					ServerRequest request = createRequest(null, null);
					request.url = encodeSpaces(url);
					new Thread(request).start();
					break;
				}
				case -1: {
					String url = baseUrl + "race_log/?" + "tester_name=Undefined";
					if (logUserId != null) {
						url += "&user_id=" + logUserId;
					}
					if (logTournamentId != null) {
						url += "&tournament_id=" + logTournamentId;
					}
					if (logEventIdx != null) {
						url += "&event_idx=" + logEventIdx;
					}
					if (logEventType != null) {
						url += "&event_type=" + logEventType;
					}
					if (logRaceTime != null) {
						url += "&race_time=" + logRaceTime;
					}
					if (logRaceStatus != null) {
						url += "&race_status=" + logRaceStatus;
					}
					if (logCarName != null) {
						url += "&car_name=" + logCarName;
					}
					if (logUsedBonus != null) {
						url += "&used_bonus=" + logUsedBonus;
					}
					// Same fire-and-forget pattern as the billing log; only the query fields
					// differ.
					ServerRequest request = createRequest(null, null);
					request.url = encodeSpaces(url);
					new Thread(request).start();
					return;
				}
				case 1:
					checkUser();
					return;
				case 2: {
					// Tournament info: resultCode 4 means no active tournament; otherwise the body
					// holds the tournament id, remaining seconds and a settings blob. Example: 90
					// seconds read at local time T gives an end time of T + 90000 ms.
					ServerRequest request = createRequest(baseUrl, "tournament_info");
					if (lastHistoryId >= 0) {
						request.putParam("history", Integer.toString(lastHistoryId));
					}
					if (preRaceUpdate) {
						request.putParam("pre_race_update", "1");
					}
					if (request.sendWithAuth()) {
						if (resultCode == 4) {
							tournamentActive = false;
						} else {
							try {
								int newTournamentId = request.input.readInt();
								long seconds = request.input.readInt();
								byte[] bytes = readBytes(request.input);
								parseSettings(bytes);
								long endTime = System.currentTimeMillis() + seconds * 1000L;
								tournamentId = newTournamentId;
								tournamentActive = true;
								tournamentEndTime = endTime;
							} catch (IOException e) {
								state = -1;
							}
						}
						request.closeStream();
						// Guarded so that a parse failure above keeps -1 instead of being
						// overwritten with success.
						if (state != -1) {
							state = 2;
						}
					}
					return;
				}
				case 3: {
					// Path parts are the tournament id and the finishing time; on success the
					// tournament is remembered as the history to ask about next and a total
					// highscore refresh is chained, which moves state to 5.
					ServerRequest request = createRequest(baseUrl, "race_result");
					request.addPathPart(Integer.toString(tournamentId));
					request.addPathPart(Integer.toString(resultTime));
					if (request.sendWithAuth()) {
						raceSubmitted = true;
						lastHistoryId = tournamentId;
						raceEndTime = tournamentEndTime;
						request.closeStream();
						if (state != -1) {
							requestHighscores(2);
						}
					}
					return;
				}
				case 4: {
					String scope;
					// Types 0 and 3 fetch the friends list and all others the total list, limited
					// to 50 rows.
					switch (highscoreType) {
						case 0:
							scope = "friends";
							break;
						case 3:
							scope = "friends";
							break;
						default:
							scope = "total";
							break;
					}
					ServerRequest request = createRequest(baseUrl, "highscores");
					request.addPathPart(scope);
					request.addPathPart(Integer.toString(50));
					if (request.sendWithAuth()) {
						try {
							// A leading -1 marks failure, but the rows are still read; state is
							// checked again after the stream is closed.
							if (request.input.readInt() == -1) {
								state = -1;
							}
							myRank = request.input.readInt();
							myTime = request.input.readInt();
							int count = request.input.readInt();
							rankEntries.removeAllElements();
							while (count-- > 0) {
								int rank = request.input.readInt();
								int entryUserId = request.input.readInt();
								String name = readString(request.input);
								int recordTime = request.input.readInt();
								int status = request.input.readInt();
								// The player's own row is forced to status 2, whatever the server
								// sent.
								if (entryUserId == userId) {
									status = 2;
								}
								rankEntries.addElement(new Object[] {
									new Integer(rank),
									new Integer(entryUserId),
									name,
									new Integer(recordTime),
									new Integer(status)});
							}
						} catch (IOException e) {
							state = -1;
							rankEntries.removeAllElements();
						}
						request.closeStream();
						if (state != -1) {
							// A type-0 request with no friend rows falls back to the total list;
							// otherwise type 0 becomes 3, so later requestHighscores(0) calls keep
							// showing friends.
							if (highscoreType == 0) {
								if (rankEntries.size() == 0) {
									requestHighscores(2);
									return;
								}
								highscoreType = 3;
							}
							state = 2;
						}
					}
					return;
				}
				case 5: {
					// Succeeds only when the server echoes back exactly the requested name; only
					// then is the local player name replaced.
					ServerRequest request = createRequest(baseUrl, "change_name");
					request.addPathPart(pendingName);
					if (request.sendWithAuth()) {
						try {
							String name = readString(request.input);
							if (!name.equals(pendingName)) {
								state = -1;
							}
						} catch (IOException e) {
							state = -1;
						}
						request.closeStream();
						if (state != -1) {
							GameCanvas.setPlayerName(TextRenderer.toBuffer(pendingName));
							state = 2;
						}
					}
					return;
				}
				case 6: {
					ServerRequest request = createRequest(baseUrl, "add_friend");
					request.addPathPart(friendId);
					if (request.sendWithAuth()) {
						try {
							// Result 2 passes the check in sendRequest but is reported here as
							// state -2 instead of success.
							if (resultCode == 2) {
								state = -2;
							} else {
								friendName = readString(request.input);
								state = 9;
							}
						} catch (Throwable t) {
							state = -1;
						}
						request.closeStream();
					}
					return;
				}
				case 7: {
					ServerRequest request = createRequest(baseUrl, "del_friend");
					request.addPathPart(friendId);
					if (request.sendWithAuth()) {
						request.closeStream();
						state = 9;
					}
					return;
				}
				case 9: {
					// Sends the id and secret stored by linkTwitter as path parts; nothing is read
					// from the body.
					ServerRequest request = createRequest(baseUrl, "twitter_token");
					request.addPathPart(twitterId);
					request.addPathPart(twitterSecret);
					if (request.sendWithAuth()) {
						request.closeStream();
						state = 2;
					}
					return;
				}
				case 10: {
					ServerRequest request = createRequest(baseUrl, "twitter_friends");
					if (request.sendWithAuth()) {
						try {
							// Friend and follower counts, kept for getTwitterFriends and
							// getTwitterFollowers.
							twitterFriends = request.input.readInt();
							twitterFollowers = request.input.readInt();
						} catch (IOException e) {
							state = -1;
						}
						request.closeStream();
						if (state != -1) {
							state = 2;
						}
					}
					return;
				}
				case 11:
					// The HTTP exchange itself, started by sendRequest on a type-11 instance.
					performHttp();
					return;
				case 12:
					// Billing registration: make sure an account exists, wait one second, then
					// send the billing uid.
					registerUser();
					if (state != -1) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {}
						ServerRequest request = createRequest(baseUrl, "set_billing_uid");
						request.addPathPart(billingUid);
						if (request.sendWithAuth()) {
							try {
								// Result 15 queues award 0. Result 16 carries an int and two
								// strings that are skipped, then a sync blob that is applied,
								// together with queuing award 1, only when not yet registered.
								if (resultCode == 15) {
									pendingAwards.addElement(new Integer(0));
								} else if (resultCode == 16) {
									request.input.readInt();
									readString(request.input);
									readString(request.input);
									if (!registered) {
										applySyncData(readBytes(request.input));
										pendingAwards.addElement(new Integer(1));
									}
								}
								registered = true;
								billingChanged = false;
							} catch (IOException e) {
								state = -1;
							}
							request.closeStream();
							// A settings sync is forced and checkUser runs again, so the
							// configuration and premium flag are refreshed after the billing
							// change.
							if (state != -1) {
								needsSettingsSync = true;
								checkUser();
							}
						}
					}
					return;
				default:
					break;
			}
		} catch (Throwable t) {
			return;
		}
	}

	public static int getState() {
		return state;
	}

	public static String getUserIdString() {
		return Integer.toString(userId);
	}

	public static boolean isPremium() {
		return premium;
	}

	public static boolean isPremiumChanged() {
		return premiumChanged;
	}

	public static void clearPremiumChanged() {
		premiumChanged = false;
	}

	public static boolean isTournamentActive() {
		// Active only while the flag is set and the local clock is before the end time computed
		// from the server's remaining seconds.
		if (tournamentActive && System.currentTimeMillis() < tournamentEndTime) {
			return true;
		}
		return false;
	}

	public static int getEventIndex() {
		return 0 + eventIndex;
	}

	public static int getTournamentEventType() {
		if (tournamentActive && System.currentTimeMillis() <= tournamentEndTime) {
			return GameCanvas.getInstance().getEventType(0 + eventIndex);
		}
		return -1;
	}

	public static int getTournamentSecondsLeft() {
		// Clamped at 0 and truncated: 4500 ms remaining gives 4.
		long remaining = tournamentEndTime - System.currentTimeMillis();
		if (remaining < 0L) {
			remaining = 0L;
		}
		return (int) (remaining / 1000L);
	}

	public static void resetEnergy() {
		lastEnergyTime = System.currentTimeMillis();
		energy = 5;
	}

	public static String getEnergyTimeText() {
		long now = System.currentTimeMillis();
		// Time left until the next point, clamped to 0 and shown as 00:00 when full; whole hours
		// are dropped. Example: 125000 ms left gives 2 min 5 s, formatted as 02:05.
		int remainingMs = intervalMs - (int) (now - lastEnergyTime);
		if (remainingMs < 0) {
			remainingMs = 0;
		}
		if (getEnergy() == 5) {
			remainingMs = 0;
		}
		int rest = remainingMs - remainingMs / 3600000 * 3600000;
		int min = rest / 60000;
		int sec = (rest - min * 60000) / 1000;
		return "" + min / 10 + min % 10 + ":" + sec / 10 + sec % 10;
	}

	public static int getEnergy() {
		long now = System.currentTimeMillis();
		// At full energy the clock is pinned to now, so regeneration counts only from the moment a
		// point is spent.
		if (energy == 5) {
			lastEnergyTime = now;
			return energy;
		}
		// Adds one point per whole interval elapsed and moves lastEnergyTime forward by that
		// interval, so the remainder carries over. Example: energy 2, interval 600000 and 1500000
		// ms elapsed gives energy 4 with 300000 ms already counted toward the next point. Reaching
		// 5 resets the clock to now.
		while ((now - lastEnergyTime) / (long) intervalMs > 0L) {
			energy++;
			lastEnergyTime += intervalMs;
			if (energy >= 5) {
				lastEnergyTime = now;
				break;
			}
		}
		return energy;
	}

	public static void useEnergy() {
		// Leaving full energy starts the regeneration clock; energy never drops below 0.
		if (energy == 5) {
			lastEnergyTime = System.currentTimeMillis();
		}
		if (energy > 0) {
			energy--;
		}
	}

	public static int getHighscoreCount() {
		return rankEntries.size();
	}

	public static String getHighscoreName(int i) {
		// Indexes past the list return neutral defaults: an empty name, rank 99999, status 2 and
		// an empty time.
		if (i >= rankEntries.size()) {
			return "";
		}
		return (String) ((Object[]) rankEntries.elementAt(i))[2];
	}

	public static int getHighscoreRank(int i) {
		if (i >= rankEntries.size()) {
			return 99999;
		}
		return ((Integer) ((Object[]) rankEntries.elementAt(i))[0]).intValue();
	}

	public static int getHighscoreStatus(int i) {
		if (i >= rankEntries.size()) {
			return 2;
		}
		return ((Integer) ((Object[]) rankEntries.elementAt(i))[4]).intValue();
	}

	public static String formatTime(int millis) {
		// Drops whole hours and prints minutes, seconds and hundredths, each as two digits.
		// Example: 83456 ms gives 1 min, 23 s and 456 ms, which becomes 01:23:45.
		int rest = millis - millis / 3600000 * 3600000;
		int min = rest / 60000;
		int secRest = rest - min * 60000;
		int sec = secRest / 1000;
		int ms = (secRest - sec * 1000) / 10;
		return "" + min / 10 + min % 10 + ":" + sec / 10 + sec % 10 + ":" + ms / 10 + ms % 10;
	}

	public static String getHighscoreTime(int i) {
		if (i >= rankEntries.size()) {
			return "";
		}
		return formatTime(((Integer) ((Object[]) rankEntries.elementAt(i))[3]).intValue());
	}

	public static int getMyRank() {
		return myRank;
	}

	public static String getMyTime() {
		if (myTime < 0) {
			return "";
		}
		return formatTime(myTime);
	}

	public static String getRaceDate() {
		// Date of the race whose rewards were last applied, taken from prevRaceEndTime and printed
		// as month.day.year with a 1-based month and no zero padding.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(prevRaceEndTime));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		return month + "." + day + "." + year;
	}

	public static String getRankLabel(int i) {
		// Empty text covers a missing array, an index past its end or an unset entry; in
		// getRankTime a time below 0 likewise means no entry.
		if (rankLabels == null) {
			return "";
		}
		if (rankLabels.length <= i) {
			return "";
		}
		if (rankLabels[i] == null) {
			return "";
		}
		return rankLabels[i];
	}

	public static String getRankTime(int i) {
		if (rankTimes == null) {
			return "";
		}
		if (rankTimes.length <= i) {
			return "";
		}
		if (rankTimes[i] < 0) {
			return "";
		}
		return formatTime(rankTimes[i]);
	}

	public static int getCurrentRank() {
		return currentRank;
	}

	public static String getCurrentRankTime() {
		if (currentRank < 0) {
			return "";
		}
		String timeText = formatTime(currentRankTime);
		return timeText;
	}

	public static void cancelRequests() {
		// Only the waiting loop in sendRequest reacts; an HTTP thread already running finishes on
		// its own and its result is discarded.
		cancelled = true;
	}

	public static void resetTournament() {
		tournamentActive = false;
		state = 0;
		cancelled = true;
	}

	private static void loadServerData() {
		try {
			// Reads a count byte and that many length-prefixed entries from the bundled resource,
			// each byte XORed with a fixed value; only the first entry is used, replacing baseUrl.
			// Any error leaves baseUrl as it was.
			InputStream serverDat = baseUrl.getClass().getResourceAsStream("/srvdat.bin");
			DataInputStream in;
			int tableCount = (in = new DataInputStream(serverDat)).readByte();
			for (int i = 0; i < tableCount; i++) {
				byte[] data = new byte[in.readByte()];
				in.read(data);
				for (int j = 0; j < data.length; j++) {
					data[j] ^= -90;
				}
				if (i == 0) {
					baseUrl = new String(data);
				}
			}
			in.close();
			serverDat.close();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	public static boolean isReady() {
		return ready;
	}

	public static void startSession(boolean nameChange) {
		// Starts the session worker, which runs checkUser; nameChange makes registerUser resend
		// the current player name for an existing account.
		nameChangePending = nameChange;
		tournamentActive = false;
		cancelled = false;
		state = 1;
		runAsync(1);
	}

	private static void checkUser() {
		// Registration runs first so the request below can be signed with a user id and token.
		registerUser();
		if (state == -1) {
			return;
		}
		ServerRequest request = createRequest(baseUrl, "check_user");
		// Seven path parts identify the install: device id, application version, language text and
		// four further application properties, each replaced by a default ("none", "1.0.0" or
		// "en") when missing or empty.
		String value = GameCanvas.getInstance().getApp().getAppProperty("Device-ID");
		if (value == null || value.length() == 0) {
			value = "none";
		}
		request.addPathPart(value);
		value = GameCanvas.getInstance().getApp().getAppProperty("MIDlet-Version");
		if (value == null || value.length() == 0) {
			value = "1.0.0";
		}
		request.addPathPart(value);
		value = GameCanvas.getTextStatic(19).toString();
		if (value == null || value.length() == 0) {
			value = "en";
		}
		request.addPathPart(value);
		value = GameCanvas.getInstance().getApp().getAppProperty("M-Cloud-App-Key");
		if (value == null || value.length() == 0) {
			value = "none";
		}
		request.addPathPart(value);
		value = GameCanvas.getInstance().getApp().getAppProperty("M-Cloud-Bundle-ID");
		if (value == null || value.length() == 0) {
			value = "none";
		}
		request.addPathPart(value);
		value = GameCanvas.getInstance().getApp().getAppProperty("DRM_SERVER");
		if (value == null || value.length() == 0) {
			value = "none";
		}
		request.addPathPart(value);
		value = GameCanvas.getInstance().getApp().getAppProperty("DRM_SERVER_KEY");
		if (value == null || value.length() == 0) {
			value = "none";
		}
		request.addPathPart(value);
		// Adding a parameter gives the request a form body, so its CRC becomes part of the
		// signature.
		request.putParam("tournament_info", "1");
		if (lastHistoryId >= 0) {
			request.putParam("history", Integer.toString(lastHistoryId));
		}
		if (request.sendWithAuth()) {
			try {
				// Fields after the result code: a configuration blob, applied when present, then
				// an int whose positive value means premium; premiumChanged records whether that
				// flag flipped.
				byte[] bytes = readBytes(request.input);
				boolean newPremium = request.input.readInt() > 0;
				if (bytes != null) {
					parseConfig(bytes);
				}
				premiumChanged = premium != newPremium;
				premium = newPremium;
			} catch (IOException e) {
				state = -1;
			}
			request.closeStream();
			if (state != -1) {
				// Only a complete success resets the failure counter and marks the service ready.
				failCount = 0;
				ready = true;
				state = 2;
			}
		}
	}

	private static void registerUser() {
		// New accounts take two steps: pre_reg, sent unsigned, returns a temporary user id and
		// token, and register is signed with those to obtain the real user id and auth token. The
		// account is saved through saveProgress as soon as it exists.
		if (accountState == 0) {
			String preToken = "";
			int preUserId = 0;
			ServerRequest request;
			if ((request = createRequest(baseUrl, "pre_reg")).sendRequest(null, 0)) {
				try {
					preUserId = request.input.readInt();
					preToken = readString(request.input);
				} catch (IOException e) {
					state = -1;
				}
				request.closeStream();
				if (state != -1) {
					ServerRequest registerRequest = createRequest(baseUrl, "register");
					// An empty player name is sent as unknown.
					String name = GameCanvas.getPlayerName().toString();
					if (name.length() == 0) {
						name = "unknown";
					}
					registerRequest.addPathPart(name);
					if (registerRequest.sendRequest(preToken, preUserId)) {
						try {
							userId = registerRequest.input.readInt();
							readString(registerRequest.input);
							authToken = readString(registerRequest.input);
							accountState = (byte) 1;
							GameCanvas.getInstance().saveProgress();
						} catch (IOException e) {
							state = -1;
						}
						registerRequest.closeStream();
					}
				}
			}
		} else if (nameChangePending) {
			// Existing accounts resend the name only when the session was started with nameChange
			// set.
			ServerRequest request = createRequest(baseUrl, "change_name");
			String name = GameCanvas.getPlayerName().toString();
			if (name.length() == 0) {
				name = "unknown";
			}
			request.addPathPart(name);
			if (request.sendWithAuth()) {
				try {
					readString(request.input);
					accountState = (byte) 1;
					if (name.length() == 0) {
						GameCanvas.setPlayerName(TextRenderer.toBuffer(name));
					}
					GameCanvas.getInstance().saveProgress();
				} catch (IOException e) {
					state = -1;
				}
				request.closeStream();
			}
		}
	}

	public static void startTournamentInfo(boolean preRace) {
		preRaceUpdate = preRace;
		cancelled = false;
		state = 3;
		runAsync(2);
	}

	public static void submitRaceResult(int time) {
		resultTime = time;
		cancelled = false;
		state = 4;
		runAsync(3);
	}

	public static void requestHighscores(int type) {
		// A non-zero type always replaces the current one; type 0 is taken only when no type has
		// been chosen yet, otherwise the previous type is reused.
		if (type != 0) {
			highscoreType = type;
		} else if (highscoreType == -1) {
			highscoreType = type;
		}
		cancelled = false;
		state = 5;
		runAsync(4);
	}

	public static int getHighscoreType() {
		return highscoreType;
	}

	public static void addFriendAt(int index) {
		// Indexes beyond the highscore list are ignored; the friend id is the user id column of
		// that row.
		if (index < rankEntries.size()) {
			friendId = ((Integer) ((Object[]) rankEntries.elementAt(index))[1]).toString();
			cancelled = false;
			state = 7;
			runAsync(6);
		}
	}

	public static void addFriend(String id) {
		friendId = id;
		cancelled = false;
		state = 7;
		runAsync(6);
	}

	public static void removeFriendAt(int index) {
		if (index < rankEntries.size()) {
			friendId = ((Integer) ((Object[]) rankEntries.elementAt(index))[1]).toString();
			friendName = (String) ((Object[]) rankEntries.elementAt(index))[2];
			cancelled = false;
			state = 8;
			runAsync(7);
		}
	}

	public static String getFriendName() {
		return friendName;
	}

	public static TextBuffer getServerKey() {
		return serverKey;
	}

	public static int getBoosterValue(int row, int column, int fallback) {
		// Returns fallback when the table is missing, the row is out of range or the stored value
		// is negative; callers must pass a column below 4.
		if (boosterTable == null) {
			return fallback;
		}
		if (row < boosterTable.length && row >= 0 && boosterTable[row][column] >= 0) {
			return boosterTable[row][column];
		}
		return fallback;
	}

	public static int getCarValue(int row, int column, int fallback) {
		// Fallback covers a missing table or an out-of-range row only; the column must be valid
		// for the row, below 5 for cars.
		if (carTable == null) {
			return fallback;
		}
		if (row < carTable.length && row >= 0) {
			return carTable[row][column];
		}
		return fallback;
	}

	public static byte getGearCount(int index, byte fallback) {
		if (gearCounts == null) {
			return fallback;
		}
		if (index < gearCounts.length && index >= 0) {
			return gearCounts[index];
		}
		return fallback;
	}

	public static int getGearRatio(int row, int column, int fallback) {
		if (gearRatios == null) {
			return fallback;
		}
		if (row < gearRatios.length && row >= 0) {
			return gearRatios[row][column];
		}
		return fallback;
	}

	public static int[] getGearOffsets(int row, int[] fallback) {
		// Returns the stored row array itself, so changes made by the caller reach the table.
		if (gearOffsets == null) {
			return fallback;
		}
		if (row < gearOffsets.length && row >= 0) {
			return gearOffsets[row];
		}
		return fallback;
	}

	public static int[] getGearRatios(int row, int[] fallback) {
		if (gearRatios == null) {
			return fallback;
		}
		if (row < gearRatios.length && row >= 0) {
			return gearRatios[row];
		}
		return fallback;
	}

	public static int getEventValue(int row, int column, int fallback) {
		if (eventTable == null) {
			return fallback;
		}
		if (row < eventTable.length && row >= 0) {
			return eventTable[row][column];
		}
		return fallback;
	}

	private static void parseConfig(byte[] data) {
		// Blob layout: a skipped byte, a format number that must be at most 8 (otherwise nothing
		// is applied), the server key text, the energy interval, then booster, car, event and
		// lottery tables each prefixed by a row count byte, a skipped byte and the session id and
		// key.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			in.readByte();
			if (8 >= in.readInt()) {
				String keyText = readShortString(in);
				int duration = in.readInt();
				int count = in.readByte();
				// Everything is read into locals and published only after the full blob parsed, so
				// a truncated blob leaves the previous tables in place and sets state -1.
				int[][] newBoosterTable = new int[count][4];
				for (int i = 0; i < count; i++) {
					newBoosterTable[i][0] = in.readInt();
					newBoosterTable[i][1] = in.readInt();
					newBoosterTable[i][2] = in.readInt();
					newBoosterTable[i][3] = in.readInt();
				}
				count = in.readByte();
				int[][] newCarTable = new int[count][5];
				byte[] newGearCounts = new byte[count];
				int[][] carValues = new int[count][];
				int[][] newGearOffsets = new int[count][];
				int[][] newGearRatios = new int[count][];
				for (int i = 0; i < count; i++) {
					newCarTable[i][0] = in.readInt();
					newCarTable[i][1] = in.readInt();
					newCarTable[i][2] = in.readInt();
					newCarTable[i][3] = in.readInt();
					newCarTable[i][4] = in.readInt();
					byte gearCount = in.readByte();
					newGearCounts[i] = gearCount;
					carValues[i] = new int[gearCount];
					newGearOffsets[i] = new int[gearCount];
					newGearRatios[i] = new int[gearCount];
					for (int j = 0; j < gearCount; j++) {
						carValues[i][j] = in.readInt();
						// Ratios are stored shifted left 12 bits, so a wire value of 3 becomes
						// 12288; every gear after the first takes its offset from the previous
						// gear's ratio.
						newGearRatios[i][j] = in.readInt() << 12;
						if (j == 0) {
							newGearOffsets[i][j] = 0;
						} else {
							newGearOffsets[i][j] = MathUtil.multiply(newGearRatios[i][j - 1], 54613);
						}
					}
				}
				count = in.readByte();
				int[][] newEventTable = new int[count][4];
				for (int i = 0; i < count; i++) {
					newEventTable[i][0] = in.readInt();
					newEventTable[i][1] = in.readInt();
					newEventTable[i][2] = in.readInt();
					newEventTable[i][3] = in.readInt();
				}
				count = in.readByte();
				int[][] newLotteryTable = new int[count][3];
				for (int i = 0; i < count; i++) {
					newLotteryTable[i][0] = in.readInt();
					newLotteryTable[i][1] = in.readByte();
					newLotteryTable[i][2] = in.readInt();
				}
				in.readByte();
				String sessionId = readShortString(in);
				String sessionKey = readShortString(in);
				serverKey = TextRenderer.toBuffer(keyText);
				boosterTable = newBoosterTable;
				carTable = newCarTable;
				gearCounts = newGearCounts;
				gearOffsets = newGearOffsets;
				gearRatios = newGearRatios;
				eventTable = newEventTable;
				lotteryTable = newLotteryTable;
				intervalMs = duration;
				CloudClient.setSession(sessionId, sessionKey);
				// Kept raw so saveState can persist exactly what was applied.
				savedConfig = data;
			}
		} catch (Exception exception) {
			state = -1;
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	public static byte getLevel() {
		return level;
	}

	public static int getCarClass() {
		return carClass;
	}

	public static int getRewardCount() {
		return rewardList.size();
	}

	public static boolean hasRaceResult() {
		return hasRaceResult;
	}

	public static String[] getRewardEntry(int i) {
		if (i < rewardList.size()) {
			return (String[]) rewardList.elementAt(i);
		}
		return emptyPair;
	}

	private static void buildRewards(boolean apply) {
		// Picks the last tier whose inclusive rank range contains currentRank; with the default
		// ranges rank 7 falls in row 3 (4 to 10). A rank outside all ranges gives an empty reward
		// list.
		int row = -1;
		for (int i = 0; i < tierTable.length; i++) {
			if (currentRank >= tierTable[i][0] && currentRank <= tierTable[i][1]) {
				row = i;
			}
		}
		// apply is true only for a history not seen before: it marks the result, records it as the
		// previous history so it is not paid twice, and grants the cash. The display list is
		// rebuilt either way.
		if (apply) {
			hasRaceResult = true;
			prevHistoryId = lastHistoryId;
			prevRaceEndTime = raceEndTime;
		}
		rewardList.removeAllElements();
		int[] tier;
		if (row < 0) {
			return;
		}
		if ((tier = tierTable[row])[2] > 0) {
			rewardList.addElement(new String[] {
				GameCanvas.getTextStatic(111).toString(),
				Integer.toString(tier[2])});
			if (apply) {
				GameCanvas.getInstance().addCash(tier[2]);
			}
		}
		// Unlock kinds 1 to 5 map to bits 26 to 30 and add a labelled row; the unlock call is made
		// whether or not apply is set.
		switch (tier[6]) {
			case 1:
				GameCanvas.getInstance().tryUnlock(1 << 26);
				rewardList.addElement(new String[] {
					GameCanvas.getTextStatic(343).toString(),
					""});
				return;
			case 2:
				GameCanvas.getInstance().tryUnlock(1 << 27);
				rewardList.addElement(new String[] {
					GameCanvas.getTextStatic(345).toString(),
					""});
				return;
			case 3:
				GameCanvas.getInstance().tryUnlock(1 << 28);
				rewardList.addElement(new String[] {
					GameCanvas.getTextStatic(347).toString(),
					""});
				return;
			case 4:
				GameCanvas.getInstance().tryUnlock(1 << 29);
				rewardList.addElement(new String[] {
					GameCanvas.getTextStatic(349).toString(),
					""});
				return;
			case 5:
				GameCanvas.getInstance().tryUnlock(1 << 30);
				rewardList.addElement(new String[] {
					GameCanvas.getTextStatic(351).toString(),
					""});
				break;
			default:
				break;
		}
	}

	private static void parseTierTable(byte[] bytes) {
		// Skips a leading int, then for each existing tier reads an int and four bytes into
		// columns 2 to 6 while the rank bounds are copied from the current table; the table is
		// swapped only after all rows are read.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			in.readInt();
			int[][] table = new int[tierTable.length][];
			for (int i = 0; i < tierTable.length; i++) {
				int[] row = new int[tierTable[i].length];
				table[i] = row;
				row[0] = tierTable[i][0];
				row[1] = tierTable[i][1];
				row[2] = in.readInt();
				row[3] = in.readByte();
				row[4] = in.readByte();
				row[5] = in.readByte();
				row[6] = in.readByte();
			}
			tierTable = table;
		} catch (IOException exception) {
			state = -1;
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	private static void parseSettings(byte[] data) {
		// Skips an int, then reads the event index byte, level byte and car class int; the fields
		// change only after all three reads succeed.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			in.readInt();
			byte newEventIndex = in.readByte();
			byte newLevel = in.readByte();
			int newCarClass = in.readInt();
			eventIndex = newEventIndex;
			level = newLevel;
			carClass = newCarClass;
		} catch (IOException exception) {
			state = -1;
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	public static void requestNameChange(String name) {
		pendingName = name;
		cancelled = false;
		state = 6;
		runAsync(5);
	}

	public static void linkTwitter(String id, String secret) {
		twitterId = id;
		twitterSecret = secret;
		cancelled = false;
		state = 12;
		runAsync(9);
	}

	public static void requestTwitterFriends() {
		cancelled = false;
		state = 13;
		runAsync(10);
	}

	public static int getTwitterFriends() {
		return twitterFriends;
	}

	public static int getTwitterFollowers() {
		return twitterFollowers;
	}

	private static ServerRequest createRequest(String url, String path) {
		ServerRequest request;
		request = new ServerRequest(11);
		request.url = url;
		request.path = path;
		return request;
	}

	private void addPathPart(String part) {
		pathParts.addElement(part);
	}

	private void putParam(String key, String value) {
		method = "POST";
		params.put(key, value);
	}

	private boolean sendWithAuth() {
		return sendRequest(authToken, userId);
	}

	private boolean sendRequest(String token, int userId) {
		// Without a token the URL is just base, path and a slash, and path parts are left out.
		// With one, optional client settings are added, the form body is CRC'd, the current time
		// in milliseconds is put first among the path parts and the list is signed, giving
		// base/path/userId/signature/time/parts.../ with each part URL-encoded.
		if (token == null) {
			url = url + path + "/";
		} else {
			if (needsSettingsSync && registered) {
				putParam("client_settings", CloudClient.encodeSettings(buildClientSettings()));
			}
			String bodyCrc = "";
			try {
				if (params.size() > 0) {
					byte[] buffer = CloudClient.buildQuery(params).getBytes("UTF-8");
					// The body CRC is printed as eight hex digits with leading zeros, so 0x1a2b
					// becomes 00001a2b; with no params it stays empty.
					int checksum = crc32(buffer, 0, buffer.length);
					char[] chars = {'0', '0', '0', '0', '0', '0', '0', '0'};
					String hex = Integer.toHexString(checksum);
					hex.getChars(0, hex.length(), chars, 8 - hex.length());
					bodyCrc = new String(chars);
				}
			} catch (Exception exception) {}
			pathParts.insertElementAt(Long.toString(System.currentTimeMillis()), 0);
			String[] parts = new String[pathParts.size() + 1];
			parts[0] = path;
			for (int i = 0; i < pathParts.size(); i++) {
				parts[i + 1] = (String) pathParts.elementAt(i);
			}
			String signature = computeSignature(parts, token, userId, bodyCrc);
			url = url + path + "/" + userId + "/" + signature + "/";
			for (int i = 0; i < pathParts.size(); i++) {
				url = url + CloudClient.urlEncode((String) pathParts.elementAt(i)) + "/";
			}
		}
		resultCode = -1;
		// Runs this same instance on a new thread, which takes the type-11 branch of run, and
		// polls every 100 ms until performHttp stores a response code or a cancel arrives.
		new Thread(this).start();
		while (responseCode < 0 && !cancelled) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {}
		}
		if (cancelled) {
			closeStream();
			state = -4;
			return false;
		}
		// A non-200 code with a body still goes on to parsing; only a missing body with a non-200
		// code fails at once.
		if (responseCode != 200 && input == null) {
			state = -1;
		} else {
			try {
				if (readResponse(token, userId)) {
					// The result word follows the payload sections; codes other than 0, 2, 4, 15
					// and 16 fail, and the stream is left positioned at the endpoint's own fields
					// for the caller.
					if ((resultCode = input.readInt()) != 0
							&& resultCode != 4
							&& resultCode != 16
							&& resultCode != 15
							&& resultCode != 2) {
						state = -1;
					}
					// Once readResponse succeeds, a registered account clears the settings flag
					// whatever the result code.
					if (registered) {
						needsSettingsSync = false;
					}
				}
			} catch (Throwable e) {
				state = -1;
			}
		}
		// Failures increment failCount and close the stream; state -5 fails without counting.
		if (state == -1) {
			failCount++;
			closeStream();
			return false;
		}
		if (state == -5) {
			closeStream();
			return false;
		}
		return true;
	}

	private boolean readResponse(String token, int userId) {
		try {
			int read;
			// Header: a status int (3 sets state -5, any other non-zero fails), the server time in
			// seconds and a signature string; the rest of the stream is the body.
			if ((read = input.readInt()) == 3) {
				state = -5;
				return false;
			}
			if (read != 0) {
				state = -1;
				return false;
			}
			int time = input.readInt();
			String receivedSignature = readString(input);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((read = input.read()) != -1) {
				baos.write(read);
			}
			byte[] body = baos.toByteArray();
			baos.close();
			if (token != null) {
				// the response body is signed together with the server time
				int crc = crc32(body, 0, body.length);
				char[] chars = {'0', '0', '0', '0', '0', '0', '0', '0'};
				String crcString = Integer.toHexString(crc);
				crcString.getChars(0, crcString.length(), chars, 8 - crcString.length());
				String bodyCrc = new String(chars);
				// The expected signature covers the path and the server time, with the body CRC in
				// the tail; an empty received signature skips the comparison.
				String expectedSignature = computeSignature(new String[] {
					path,
					Integer.toString(time)},
						token, userId, bodyCrc);
				if (!expectedSignature.equals(receivedSignature) && receivedSignature.length() > 0) {
					state = -1;
					return false;
				}
				// Only a verified signed response updates the clock pair used by getServerTime.
				serverTimeAtSync = time;
				localTimeAtSync = System.currentTimeMillis();
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Throwable e) {}
			// The header stream is replaced by one over the body alone, which readPayload and then
			// the callers read from.
			input = new DataInputStream(new ByteArrayInputStream(body));
			if (!readPayload()) {
				state = -1;
			}
		} catch (Throwable t) {
			state = -1;
		}
		if (state != -1) {
			return true;
		}
		return false;
	}

	private boolean readPayload() {
		try {
			// The body starts with a section count, then name and blob pairs: game_config,
			// update_info, tournament_info and history. Reading stops early once a section sets
			// state -1.
			int n = input.readInt();
			while (n-- > 0 && state != -1) {
				String key;
				if ((key = readString(input)).equals("game_config")) {
					parseConfig(readBytes(input));
					continue;
				}
				if (key.equals("update_info")) {
					// Update fields are assigned only after all three reads succeed; a malformed
					// blob is ignored.
					DataInputStream upIn = new DataInputStream(new ByteArrayInputStream(readBytes(input)));
					try {
						int newUpdateLevel = upIn.readInt();
						String newVersion = readString(upIn);
						String newUrl = readString(upIn);
						updateVersion = newVersion;
						updateLevel = newUpdateLevel;
						updateUrl = newUrl;
					} catch (Exception ex1) {
					} finally {
						try {
							upIn.close();
						} catch (IOException ex2) {}
					}
					continue;
				}
				if (key.equals("tournament_info")) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(input)));
					try {
						// Code 4 ends the tournament and code 0 starts one with the same layout as
						// the tournament_info endpoint; other codes change nothing.
						int code = in.readInt();
						if (code == 4) {
							tournamentActive = false;
						} else if (code == 0) {
							int newTournamentId = in.readInt();
							long seconds = in.readInt();
							parseSettings(readBytes(in));
							long endTime = System.currentTimeMillis() + seconds * 1000L;
							tournamentId = newTournamentId;
							tournamentActive = true;
							tournamentEndTime = endTime;
						}
					} catch (Exception ex1) {
					} finally {
						try {
							in.close();
						} catch (IOException ex2) {}
					}
					continue;
				}
				if (key.equals("history")) {
					parseRankData(readBytes(input));
				}
			}
		} catch (Throwable t) {
			state = -1;
		}
		if (state != -1) {
			return true;
		}
		return false;
	}

	private void closeStream() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Throwable t) {}
	}

	private static void parseRankData(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Applied only when the leading status is 0: history id, current rank and time, three
			// podium entries (a skipped int, a label and a time) and a tier table. Rewards are
			// rebuilt only if the tier table parsed, and granted only for a new history id.
			if (in.readInt() == 0) {
				int historyId = in.readInt();
				int rank = in.readInt();
				int rankTime = in.readInt();
				String[] labels = new String[3];
				int[] times = new int[3];
				for (int i = 0; i < 3; i++) {
					in.readInt();
					labels[i] = readString(in);
					times[i] = in.readInt();
				}
				parseTierTable(readBytes(in));
				if (state != -1) {
					currentRank = rank;
					currentRankTime = rankTime;
					rankLabels = labels;
					rankTimes = times;
					buildRewards(historyId != prevHistoryId);
				}
			}
		} catch (Exception ex1) {
		} finally {
			try {
				in.close();
			} catch (IOException ex2) {}
		}
	}

	private void performHttp() {
		HttpConnection connection = null;
		ByteArrayOutputStream baos = null;
		InputStream in = null;
		byte[] bytes = null;
		int code;
		try {
			// The URL carries everything but the form body, which is written only for a POST with
			// parameters, together with its Content-Length.
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod(method);
			if (method == "POST" && params.size() > 0) {
				byte[] body = CloudClient.buildQuery(params).getBytes("UTF-8");
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = connection.openOutputStream();
				out.write(body);
				out.close();
			}
			code = connection.getResponseCode();
			// A known length is read by looping over read until the array is full; an unknown
			// length (-1) is read byte by byte to end of stream; a zero length leaves no body.
			if (connection.getLength() > 0L) {
				in = connection.openInputStream();
				long length = connection.getLength();
				bytes = new byte[(int) length];
				for (int i = 0; i < length; i += in.read(bytes, i, (int) (length - i))) {}
			} else if (connection.getLength() == -1L) {
				// length unknown: read until the stream ends
				in = connection.openInputStream();
				baos = new ByteArrayOutputStream();
				int read;
				while ((read = in.read()) != -1) {
					baos.write(read);
				}
				bytes = baos.toByteArray();
				baos.close();
				in.close();
			}
			connection.close();
		} catch (Exception e) {
			bytes = null;
			code = 503;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Throwable t) {}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Throwable t) {}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Throwable t) {}
		}
		// The body is published before the response code, because the polling loop in sendRequest
		// stops as soon as the code turns non-negative and then reads input.
		if (bytes != null) {
			input = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		responseCode = code;
	}

	public static void loadState(DataInputStream in) {
		try {
			// Reads the fields in the exact order saveState wrote them. The server address is
			// reloaded first; a stored application version that differs from the current one
			// resets the game state and aborts the load with an exception.
			loadServerData();
			failCount = in.readInt();
			lastLotteryServerTime = in.readInt();
			billingUid = in.readUTF();
			registered = in.readBoolean();
			needsSettingsSync = in.readBoolean();
			premium = in.readBoolean();
			if ((updateLevel = in.readInt()) >= 0) {
				updateVersion = in.readUTF();
				updateUrl = in.readUTF();
			}
			String version;
			if ((version = GameCanvas.getInstance().getApp().getAppProperty("MIDlet-Version")) == null || version.length() == 0) {
				version = "1.0.0";
			}
			if (!in.readUTF().equals(version)) {
				GameCanvas.getInstance().resetGameState();
				throw new IOException("");
			}
			// The account block is present only when accountState was 1; a stored configuration
			// blob is reapplied through parseConfig.
			if ((accountState = in.readByte()) == 1) {
				userId = in.readInt();
				authToken = in.readUTF();
				energy = in.readByte();
				lastEnergyTime = in.readLong();
				raceSubmitted = in.readBoolean();
				hasRaceResult = in.readBoolean();
				lastHistoryId = in.readInt();
				prevHistoryId = in.readInt();
				raceEndTime = in.readLong();
				prevRaceEndTime = in.readLong();
				int len;
				if ((len = in.readInt()) > 0) {
					savedConfig = new byte[len];
					in.read(savedConfig);
					parseConfig(savedConfig);
				}
			}
		} catch (Throwable t) {
			throw ServerRequest.<RuntimeException>throwUnchecked(t);
		}
	}

	public static void saveState(DataOutputStream out) {
		// Write order must match loadState; the update strings and the account block are written
		// only when their guard values call for them.
		try {
			out.writeInt(failCount);
			out.writeInt(lastLotteryServerTime);
			out.writeUTF(billingUid);
			out.writeBoolean(registered);
			out.writeBoolean(needsSettingsSync);
			out.writeBoolean(premium);
			out.writeInt(updateLevel);
			if (updateLevel >= 0) {
				out.writeUTF(updateVersion);
				out.writeUTF(updateUrl);
			}
			String version;
			if ((version = GameCanvas.getInstance().getApp().getAppProperty("MIDlet-Version")) == null || version.length() == 0) {
				version = "1.0.0";
			}
			out.writeUTF(version);
			out.writeByte(accountState);
			if (accountState == 1) {
				out.writeInt(userId);
				out.writeUTF(authToken);
				out.writeByte(energy);
				out.writeLong(lastEnergyTime);
				out.writeBoolean(raceSubmitted);
				out.writeBoolean(hasRaceResult);
				out.writeInt(lastHistoryId);
				out.writeInt(prevHistoryId);
				out.writeLong(raceEndTime);
				out.writeLong(prevRaceEndTime);
				if (savedConfig == null) {
					out.writeInt(0);
					return;
				}
				out.writeInt(savedConfig.length);
				out.write(savedConfig);
			}
		} catch (Throwable t) {
			throw ServerRequest.<RuntimeException>throwUnchecked(t);
		}
	}

	public static void resetState() {
		// Returns the service fields to a fresh install: no account, full energy, no history (-1),
		// no tables and the built-in lottery table; settings sync stays off until billing
		// registration or markSettingsDirty turns it on.
		loadServerData();
		failCount = 0;
		accountState = 0;
		userId = 0;
		authToken = null;
		energy = 5;
		lastEnergyTime = System.currentTimeMillis();
		raceSubmitted = false;
		hasRaceResult = false;
		lastHistoryId = -1;
		prevHistoryId = -1;
		raceEndTime = 0L;
		prevRaceEndTime = 0L;
		boosterTable = null;
		carTable = null;
		eventTable = null;
		lotteryTable = defaultLotteryTable;
		savedConfig = null;
		lastLotteryServerTime = 0;
		updateVersion = null;
		updateLevel = -1;
		updateUrl = null;
		billingUid = "";
		registered = false;
		needsSettingsSync = false;
		GameMenuScreen.sessionResetPending = true;
		premium = false;
	}

	public static final String decodeUtf8(byte[] data) {
		int length;
		// Builds chars by hand from 1-, 2-, 3- and 4-byte UTF-8 sequences, skipping continuation
		// bytes by advancing j; bytes matching no lead pattern produce nothing. Example: C3 A9 is
		// a 2-byte lead with payload 3 and continuation 0x29, giving (3 << 6) | 0x29 = 0xE9.
		char[] buffer = new char[length = data.length];
		int i = 0;
		for (int j = 0; j < length; j++) {
			int lead;
			if ((lead = data[j] & 0xFF) <= 127) {
				buffer[i++] = (char) lead;
			} else if (lead >> 3 == 30) {
				buffer[i++] = (char) ((((lead & 7) << 6 | data[j + 1] & 0x3f) << 6 | data[j + 2] & 0x3f) << 6
						| data[j + 3] & 0x3f);
				j += 3;
			} else if (lead >> 4 == 14) {
				buffer[i++] = (char) (((lead & 0xf) << 6 | data[j + 1] & 0x3f) << 6 | data[j + 2] & 0x3f);
				j += 2;
			} else if (lead >> 5 == 6) {
				buffer[i++] = (char) ((lead & 0x1f) << 6 | data[j + 1] & 0x3f);
				j++;
			}
		}
		return new String(buffer, 0, i);
	}

	// two CRC32 values over the request parts salted with both ends of the token
	private static String computeSignature(String[] parts, String token, int userId, String bodyCrc) {
		// Without a token or user id the signature is sixteen zeros. Otherwise the head string is
		// the user id, all parts and the first 10 token characters; the tail is the user id, the
		// parts after the path, the last 10 token characters and bodyCrc. Each is CRC'd and
		// printed as eight zero-padded hex digits, head first. The token must hold at least 10
		// characters.
		if (token == null || userId == 0) {
			return "0000000000000000";
		}
		String headText = Integer.toString(userId);
		String tailText = Integer.toString(userId);
		for (int i = 0; i < parts.length; i++) {
			headText += parts[i];
			if (i > 0) {
				tailText += parts[i];
			}
		}

		headText += token.substring(0, 10);
		tailText += (token.substring(token.length() - 10, token.length()) + bodyCrc);

		byte[] headBytes = headText.getBytes();
		int headCrc = crc32(headBytes, 0, headBytes.length);
		byte[] tailBytes = tailText.getBytes();
		int tailCrc = crc32(tailBytes, 0, tailBytes.length);
		char[] chars = {'0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0', '0', '0' };

		String headHex = Integer.toHexString(headCrc);
		headHex.getChars(0, headHex.length(), chars, 8 - headHex.length());

		String tailHex = Integer.toHexString(tailCrc);
		tailHex.getChars(0, tailHex.length(), chars, 16 - tailHex.length());
		return new String(chars);
	}

	private static int crc32(byte[] data, int offset, int length) {
		// Table-driven CRC over the bytes, starting from all ones and inverting the result; each
		// byte is XORed into the low eight bits of the running value to pick the table entry.
		int crc = -1;
		while (length-- > 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
		}
		return ~crc;
	}

	private static int nextRandom() {
		// Callers reduce the returned value further with % to pick a row, booster or slot.
		randomSeed = randomSeed * 125 % 2796203;
		return Math.abs(randomSeed) - 1;
	}

	public static int getServerTime() {
		// Before any signed response both stored values are 0 and the local clock is used.
		// Otherwise elapsed local seconds are added to the last server time: synced at server 1000
		// and local 50000 ms, a local reading of 80000 ms gives 1030.
		if (localTimeAtSync == 0L && serverTimeAtSync == 0) {
			return (int) (System.currentTimeMillis() / 1000L);
		}
		return (int) ((System.currentTimeMillis() - localTimeAtSync) / 1000L)
			+ serverTimeAtSync;
	}

	public static boolean isLotteryDue() {
		if (!registered) {
			return false;
		}
		// Due when registered and either never rolled or more than 86400 seconds (one day) lie
		// between the last roll and the last synced server time. Example: last roll 1000 and sync
		// 87500 differ by 86500, so the lottery is due.
		if (lastLotteryServerTime != 0 && serverTimeAtSync - lastLotteryServerTime <= 86400L) {
			return false;
		}
		return true;
	}

	public static boolean rollLottery(int slot) {
		lotterySlot = slot;
		lastLotteryServerTime = serverTimeAtSync;
		// Weighted draw over lotteryTable rows of {weight, kind, amount}. With the built-in table
		// {100,0,2000},{100,1,10000} the total is 200; a roll of 150 exceeds row 0's weight,
		// leaves 50 and lands on row 1, a cash prize of 10000.
		int total = 0;
		for (int i = 0; i < lotteryTable.length; i++) {
			total += lotteryTable[i][0];
		}
		int roll = nextRandom() % total;
		int row = 0;
		while (roll > lotteryTable[row][0]) {
			roll -= lotteryTable[row][0];
			row++;
		}
		lotteryResult = "";
		// Kind 1 grants cash and logs the row's bonus key; kind 2 keeps amount random boosters out
		// of seven by removing random ones until that many are left; other kinds award nothing.
		// lotteryResult collects the prize texts, each prefixed with |.
		switch (lotteryTable[row][1]) {
			case 1:
				lotteryResult += "|"
					+ Integer.toString(lotteryTable[row][2])
					+ " "
					+ GameCanvas.getTextStatic(111).toString();
				GameCanvas.getInstance().addCash(lotteryTable[row][2]);
				sendBillingLog("lottery", bonusKeys[row], "");
				break;
			case 2: {
				Vector bonuses = new Vector();
				for (int j = 0; j < 7; j++) {
					bonuses.addElement(new Integer(j));
				}
				while (bonuses.size() > lotteryTable[row][2]) {
					bonuses.removeElementAt(nextRandom() % bonuses.size());
				}
				String bonusKey = "";
				for (int j = 0; j < bonuses.size(); j++) {
					int idx = ((Integer) bonuses.elementAt(j)).intValue();
					lotteryResult += "|"
						+ GameCanvas.getTextStatic(GameMenuScreen.boosterNameIds[idx]).toString();
					if (j > 0) {
						bonusKey += ",";
					}
					bonusKey += bonusKeys[idx];
				}
				sendBillingLog("lottery", bonusKey, "");
				break;
			}
			default:
				break;
		}
		// The chosen slot shows the prize kind and every other slot is cleared.
		for (int j = 0; j < lotteryPicks.length; j++) {
			lotteryPicks[j] = 0;
		}
		lotteryPicks[lotterySlot] = lotteryTable[row][1];
		if (lotteryPicks[lotterySlot] == 0) {
			// an empty pick still shows a prize on one of the other slots
			int idx;
			// Picks one of the other slots by drawing from length - 1 and skipping over the chosen
			// one: with 3 slots and slot 1 chosen, draws 0 and 1 become slots 0 and 2.
			if ((idx = nextRandom() % (lotteryPicks.length - 1)) >= lotterySlot) {
				idx++;
			}
			lotteryPicks[idx] = 1;
		}
		return true;
	}

	public static String getLotteryResult() {
		return lotteryResult;
	}

	public static int getLotteryPick(int slot) {
		return lotteryPicks[slot];
	}

	public static void sendRaceLog(int raceTime, String raceStatus) {
		// Snapshots the race into the static log fields, translating the event type and up to
		// three active boosters into log names, then hands them to the case -1 worker.
		logUserId = Integer.toString(userId);
		logTournamentId = Integer.toString(tournamentId);
		logEventIdx = Integer.toString(eventIndex);
		switch (GameCanvas.getInstance().getEventType(eventIndex)) {
			case 0:
				logEventType = "sprint";
				break;
			case 1:
				logEventType = "circuit";
				break;
			case 2:
				logEventType = "knockout";
				break;
			case 3:
				logEventType = "speedtrap";
				break;
			case 4:
				logEventType = "highway_escape";
				break;
			case 5:
				logEventType = "highway_chase";
				break;
			case 6:
				logEventType = "patrol_mode";
				break;
			default:
				logEventType = "undetected";
				break;
		}
		logRaceTime = Integer.toString(raceTime);
		logRaceStatus = raceStatus;
		logCarName = GameCanvas.getTextStatic(GameCanvas.getInstance().getCarNameId(GameCanvas.getInstance().getCarIndex())).toString();
		logUsedBonus = "";
		// Booster names are comma-joined in slot order; empty slots add nothing.
		for (int i = 0; i < 3; i++) {
			switch (GameCanvas.getInstance().getActiveBooster(i)) {
				case 0:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "speed_freak";
					break;
				case 1:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "full_trottle";
					break;
				case 2:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "super_grip";
					break;
				case 3:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "multiplier";
					break;
				case 4:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "ram";
					break;
				case 5:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "offroad";
					break;
				case 6:
					if (logUsedBonus.length() > 0) {
						logUsedBonus += ",";
					}
					logUsedBonus += "berserk";
					break;
				default:
					break;
			}
		}
		runAsync(-1);
	}

	public static void sendBillingLog(String source, String itemId, String itemComment) {
		// The case -2 worker reads these fields when its thread runs.
		billingSource = source;
		billingItemId = itemId;
		billingItemComment = itemComment;
		runAsync(-2);
	}

	private static String encodeSpaces(String text) {
		// Copies the text between the spaces indexOf finds and puts %20 in their place, then
		// appends the tail after the last match.
		String result = "";
		int i = 0;
		int start = 0;
		while ((i = text.indexOf(" ", i)) > 0) {
			result += text.substring(start, i);
			result += "%20";
			start = ++i;
		}
		result += text.substring(start, text.length());
		return result;
	}

	public static boolean hasUpdate() {
		if (updateUrl != null) {
			return true;
		}
		return false;
	}

	public static String getUpdateVersion() {
		if (updateVersion == null) {
			return "";
		}
		return updateVersion;
	}

	public static String getUpdateUrl() {
		// Without an update URL the server key text from GameCanvas is returned instead.
		if (updateUrl == null) {
			return GameCanvas.getServerKeyText().toString();
		}
		return updateUrl;
	}

	public static boolean hasUpdateLevel() {
		if (updateLevel > 0) {
			return true;
		}
		return false;
	}

	public static boolean isRegistered() {
		return registered;
	}

	private static byte[] buildClientSettings() {
		// Sync blob: an int 1, then tagged sections (3 owned car ids, 4 event records, 5 cash, 6
		// unlock counters, 7 player name, 8 lottery time and account block, 9 cloud state) and a 0
		// terminator. applySyncData reads the same layout, and section 8 mirrors the account block
		// of saveState. On an error null is returned.
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		GameCanvas game = GameCanvas.getInstance();
		try {
			out.writeInt(1);
			out.writeByte(3);
			int carCount = game.getCarCount();
			out.writeByte(carCount);
			byte[] carIds = GameCanvas.getOwnedCars();
			for (int i = 0; i < carCount; i++) {
				out.writeByte(carIds[i]);
			}
			out.writeByte(4);
			game.saveEventRecords(out);
			out.writeByte(5);
			out.writeInt(game.getCashBalance());
			out.writeByte(6);
			game.saveUnlockCounters(out);
			out.writeByte(7);
			out.writeUTF(GameCanvas.getPlayerName().toString());
			out.writeByte(8);
			out.writeInt(lastLotteryServerTime);
			out.writeByte(accountState);
			if (accountState == 1) {
				out.writeInt(userId);
				out.writeUTF(authToken);
				out.writeByte(energy);
				out.writeLong(lastEnergyTime);
				out.writeBoolean(raceSubmitted);
				out.writeBoolean(hasRaceResult);
				out.writeInt(lastHistoryId);
				out.writeInt(prevHistoryId);
				out.writeLong(raceEndTime);
				out.writeLong(prevRaceEndTime);
			}
			out.writeByte(9);
			CloudClient.writeSyncState(out);
			out.writeByte(0);
			bytes = baos.toByteArray();
		} catch (Exception exception) {}
		try {
			out.close();
		} catch (IOException e) {}
		try {
			baos.close();
		} catch (Exception exception) {}
		return bytes;
	}

	private static void applySyncData(byte[] data) {
		ByteArrayInputStream bais = null;
		DataInputStream in = null;
		GameCanvas game = GameCanvas.getInstance();
		try {
			bais = new ByteArrayInputStream(data);
			in = new DataInputStream(bais);
			// Skips the leading int, then handles tagged sections until the 0 tag, merging each
			// into the running game.
			in.readInt();
			byte section;
			while ((section = in.readByte()) != 0) {
				switch (section) {
					case 3: {
						byte[] carIds = GameCanvas.getOwnedCars();
						byte[] carOrder = GameCanvas.getUnownedCars();
						byte count = in.readByte();
						int ownedCount = GameCanvas.getOwnedCount();
						for (int i = 0; i < count; i++) {
							byte carId;
							// A car is added only when its id is not -1, lies within the owned-id
							// array and is not owned yet; it is then moved out of the unowned
							// order and counted.
							if ((carId = in.readByte()) != -1
									&& carId < carIds.length
									&& !game.hasCar(carId)) {
								GameCanvas.appendCarId(carIds, carId);
								game.removeCarId(carOrder, carId);
								ownedCount++;
							}
						}
						GameCanvas.setOwnedCount((byte) ownedCount);
						break;
					}
					case 4:
						game.mergeEventRecords(in);
						break;
					case 5: {
						int cash;
						// Cash is merged as local plus synced minus 45000, floored at 0; for
						// example 50000 local and 60000 synced give 65000.
						if ((cash = game.getCashBalance() + in.readInt() - 45000) < 0) {
							cash = 0;
						}
						game.setCashBalance(cash);
						break;
					}
					case 6:
						game.loadUnlockCounters(in);
						break;
					case 7:
						GameCanvas.setPlayerName(TextRenderer.toBuffer(in.readUTF()));
						break;
					case 8: {
						lastLotteryServerTime = in.readInt();
						accountState = in.readByte();
						if (accountState == 1) {
							userId = in.readInt();
							authToken = in.readUTF();
							energy = in.readByte();
							lastEnergyTime = in.readLong();
							raceSubmitted = in.readBoolean();
							hasRaceResult = in.readBoolean();
							lastHistoryId = in.readInt();
							prevHistoryId = in.readInt();
							raceEndTime = in.readLong();
							prevRaceEndTime = in.readLong();
						}
						break;
					}
					case 9:
						CloudClient.readSyncState(in);
						break;
					default:
						break;
				}
			}
		} catch (Exception exception) {}
		try {
			in.close();
		} catch (Exception exception) {}
		try {
			bais.close();
		} catch (Exception exception) {}
	}

	private static int detectPlatform() {
		try {
			// Returns a small platform code: 1 or 2 from the platform property, then 4, 0, 3 or 5
			// from vendor classes that load, 0 also when a soft-key name contains SOFT, and 6 when
			// nothing matches. A failing Class.forName is the normal path through the nested
			// catches.
			String prop = System.getProperty("microedition.platform");
			if (prop.indexOf("Nokia") != -1) {
				return 1;
			}
			if (prop.indexOf("SonyEricsson") != -1) {
				return 2;
			}
		} catch (Throwable t) {}
		try {
			Class.forName("com.samsung.util.Vibration");
			return 4;
		} catch (Throwable t) {
			try {
				Class.forName("com.motorola.multimedia.Vibrator");
				return 0;
			} catch (Throwable t2) {
				try {
					Class.forName("com.motorola.graphics.j3d.Effect3D");
					return 0;
				} catch (Throwable t3) {
					try {
						Class.forName("com.motorola.multimedia.Lighting");
						return 0;
					} catch (Throwable t4) {
						try {
							Class.forName("com.motorola.multimedia.FunLight");
							return 0;
						} catch (Throwable t5) {}
						try {
							String softKey = GameCanvas.getInstance().getKeyName(-21).toUpperCase();
							if (softKey.indexOf("SOFT") >= 0) {
								return 0;
							}
						} catch (Throwable t6) {
							try {
								String softKey = GameCanvas.getInstance().getKeyName(21).toUpperCase();
								if (softKey.indexOf("SOFT") >= 0) {
									return 0;
								}
							} catch (Throwable t7) {
								try {
									String softKey = GameCanvas.getInstance().getKeyName(-20).toUpperCase();
									if (softKey.indexOf("SOFT") >= 0) {
										return 0;
									}
								} catch (Throwable t8) {}
							}
						}
						try {
							Class.forName("com.siemens.mp.io.File");
							return 3;
						} catch (Throwable t7) {
							try {
								Class.forName("mmpp.media.MediaPlayer");
								return 5;
							} catch (Throwable t8) {
								try {
									Class.forName("mmpp.phone.Phone");
									return 5;
								} catch (Throwable t9) {
									try {
										Class.forName("mmpp.lang.MathFP");
										return 5;
									} catch (Throwable t10) {
										try {
											Class.forName("mmpp.media.BackLight");
											return 5;
										} catch (Throwable t11) {}
									}
								}
							}
						}
						return 6;
					}
				}
			}
		}
	}

	// IMEI (when the platform exposes one) plus platform and configuration names
	private static String getDeviceId() {
		// Platform codes 1, 2, 0, 4 and 3 each try their own system properties for the id; when
		// none is found the generic imei and phone.imei properties are tried. The id, platform
		// name and configuration name are concatenated, skipping nulls.
		String id = "";
		String imei = null;
		boolean found = false;
		int platform;
		String val;
		if ((platform = detectPlatform()) == 1) {
			if ((val = System.getProperty("phone.imei")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				found = true;
			} else if ((val = System.getProperty("com.nokia.IMEI")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				found = true;
			}
		} else if (platform == 2) {
			if ((val = System.getProperty("com.sonyericsson.imei")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				found = true;
			}
		} else if (platform == 0) {
			String plain = System.getProperty("IMEI");
			if ((plain == null || plain.equals(""))
					&& (val = System.getProperty("com.motorola.IMEI")) != null
					&& !val.equals("")) {
				imei = val;
				found = true;
			}
		} else if (platform == 4) {
			if ((val = System.getProperty("com.samsung.imei")) != null
					&& !val.equals("")) {
				imei = val;
				found = true;
			}
		} else if (platform == 3) {
			if ((val = System.getProperty("com.siemens.imei")) != null
					&& !val.equals("")) {
				imei = val;
				found = true;
			}
		}
		if (!found && ((imei = System.getProperty("imei")) == null || imei.equals(""))) {
			imei = System.getProperty("phone.imei");
		}
		if (imei != null) {
			id += imei;
		}
		String platformName;
		if ((platformName = System.getProperty("microedition.platform")) != null) {
			id += platformName;
		}
		String configName;
		if ((configName = System.getProperty("microedition.configuration")) != null) {
			id += configName;
		}
		return id;
	}

	private static void xorWithKey(byte[] data, byte[] key) {
		// XORs data in place with the key repeated cyclically: 5 data bytes with a 2-byte key use
		// key bytes 0, 1, 0, 1, 0. Applying it twice restores the data.
		int length = data.length;
		int keyIdx = 0;
		for (int i = 0; i < length; i++) {
			data[i] ^= key[keyIdx++];
			if (keyIdx >= key.length) {
				keyIdx = 0;
			}
		}
	}

	public static byte[] encryptPayload(byte[] data) {
		byte[] result;
		// The key bytes come from CloudClient.cipherBytes over the plain data and the device id;
		// data is XORed in place, so the caller's array is changed. Output frame: length, masked
		// data, key length, key.
		byte[] iv = CloudClient.cipherBytes(data, getDeviceId());
		xorWithKey(data, iv);
		result = data;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
			out.writeInt(result.length);
			out.write(result);
			out.writeInt(iv.length);
			out.write(iv);
			result = baos.toByteArray();
		} catch (Exception exception) {}
		try {
			out.close();
		} catch (IOException e) {}
		try {
			baos.close();
		} catch (Exception exception) {}
		return result;
	}

	public static byte[] decryptPayload(byte[] data) {
		ByteArrayInputStream bais = null;
		DataInputStream in = null;
		byte[] result = data;
		try {
			bais = new ByteArrayInputStream(data);
			in = new DataInputStream(bais);
			// Undoes encryptPayload, then recomputes the key from the recovered body and device id
			// and compares it with the stored one from the last byte backwards. On a match the
			// body is returned; on a mismatch or any read error the input comes back unchanged.
			int plainLen = in.readInt();
			byte[] body = new byte[plainLen];
			in.readFully(body);
			int ivLen = in.readInt();
			byte[] iv = new byte[ivLen];
			in.readFully(iv);
			xorWithKey(body, iv);
			byte[] check = CloudClient.cipherBytes(body, getDeviceId());
			int i = check.length;
			while (--i >= 0 && check[i] == iv[i]) {
				continue;
			}
			if (i < 0) {
				result = body;
			}
		} catch (Exception exception) {}
		try {
			in.close();
		} catch (Exception exception) {}
		try {
			bais.close();
		} catch (Exception exception) {}
		return result;
	}

	public static void setBillingUid(String uid) {
		// The change flag is sticky: it is set when a previous uid differs from the new one and
		// cleared only by a successful billing registration. Setting "abc" over the initial empty
		// uid sets it.
		billingChanged |= billingUid != null && !billingUid.equals(uid);
		billingUid = uid;
	}

	public static boolean isBillingChanged() {
		return billingChanged;
	}

	public static void markSettingsDirty() {
		needsSettingsSync = true;
	}

	public static void requestBillingUid() {
		cancelled = false;
		state = 14;
		runAsync(12);
	}

	public static int popPendingAward() {
		// Returns the oldest queued award id and removes it, or -1 when the queue is empty.
		if (pendingAwards.size() == 0) {
			return -1;
		}
		Integer id = (Integer) pendingAwards.elementAt(0);
		pendingAwards.removeElementAt(0);
		return id.intValue();
	}

	public static boolean isFailLimitReached() {
		if (failCount > 20) {
			return true;
		}
		return false;
	}

	// lets loadState and saveState pass IOException on without declaring it
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the compiler asks for no throws
		// clause; the cast is erased at run time and the original checked exception propagates
		// unchanged.
		throw (T) thrown;
	}

	static {
		// Fills the 256-entry lookup table for crc32: each index is shifted right eight times,
		// XORing in the constant whenever the shifted-out bit is 1.
		for (int index = 256; --index >= 0;) {
			int value = index;
			int bit = 8;
			while (--bit >= 0) {
				value = (value & 1) != 0 ? -306674912 ^ value >>> 1 : value >>> 1;
			}
			crcTable[index] = value;
		}
		// Built-in lottery table, used until a configuration supplies one and restored by
		// resetState.
		defaultLotteryTable = (new int[][] { {100, 0, 2000}, {100, 1, 10000}});
		emptyPair = (new String[] {"", ""});
		// Three lottery slots, one per pick the player can choose.
		lotteryPicks = new int[] {0, 0, 0};
		bonusKeys = (new String[] {"speed.freak", "full.trottle", "super.grip", "multiplier", "ram", "offroad", "berserk", "try", "bounty.low", "bounty.mid", "bounty.hi", "bounty.vhi", "register"});
		pendingAwards = new Vector();
	}
}
