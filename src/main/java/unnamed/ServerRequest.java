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

public final class ServerRequest implements Runnable {
	private static String baseUrl = "http://racing-server.example/";
	private static int state = 0;
	private static boolean ready = false;
	private static boolean nameChangePending = false;
	private int requestType;
	private static boolean cancelled;
	private String url;
	private String path;
	private String method;
	private Hashtable params;
	private Vector pathParts;
	private int responseCode;
	private DataInputStream input;
	private static byte accountState = 0;
	private static int resultCode;
	private static String authToken = null;
	private static int userId = 0;
	private static int timeOffset = 0;
	private static long timeSync = 0L;
	private static int cryptoSeed = (int) System.currentTimeMillis();
	private static boolean premium;
	private static boolean premiumChanged;
	private static int[] crcTable = new int[256];
	private static boolean tournamentActive = false;
	private static long tournamentEndTime;
	private static int eventType;
	private static byte level;
	private static int carClass;
	private static int eventIndex;
	private static int trackIndex;
	private static int highscoreType = -1;
	private static int myRank;
	private static int myTime;
	private static Vector rankEntries = new Vector();
	private static int intervalMs = 600000;
	private static int energy;
	private static long lastLotteryTime;
	private static boolean hasRaceResult;
	private static boolean raceSubmitted;
	private static int lastHistoryId;
	private static long raceEndTime;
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
	private static int[][] tierTable = {
		{1, 1, 0, 0, 0, 0, 0},
		{2, 2, 0, 0, 0, 0, 0},
		{3, 3, 0, 0, 0, 0, 0},
		{4, 10, 0, 0, 0, 0, 0},
		{11, 100, 0, 0, 0, 0, 0}};
	private static int[][] probTable;
	private static int[][] costTable;
	private static byte[] flagBytes;
	private static int[][] speedTable;
	private static int[][] statTable;
	private static int[][] bonusTable;
	private static int[][] defaultCosts;
	private static int[][] lotteryTable;
	private static TextBuffer serverKey = null;
	private static byte[] savedState;
	private static boolean registered;
	private static String billingUid = "";
	private static boolean billingChanged = false;
	private static boolean needsSettingsSync = true;
	private static boolean preRaceUpdate;
	private static int failCount;
	private static String[] emptyPair;
	private static int lastLotteryServerTime;
	private static int[] lotteryPicks;
	private static int lotterySlot;
	private static String lotteryResult;
	private static String logUserId = null;
	private static String logTournamentId = null;
	private static String logEventIdx = null;
	private static String logEventType = null;
	private static String logRaceTime = null;
	private static String logRaceStatus = null;
	private static String logCarName = null;
	private static String logUsedBonus = null;
	public static String[] bonusKeys;
	private static String billingSource = null;
	private static String billingItemId = null;
	private static String billingItemComment = null;
	private static Vector pendingAwards;

	private ServerRequest(int i) {
		requestType = i;
		if (i == 11) {
			method = "POST";
			params = new Hashtable();
			pathParts = new Vector();
			responseCode = -1;
			input = null;
		}
	}

	private static void runAsync(int i) {
		new Thread(new ServerRequest(i)).start();
	}

	private static String readString(DataInputStream dataInputStream) throws IOException {
		int i = dataInputStream.readShort();
		if (i == 0) {
			return "";
		}
		byte[] bytes = new byte[i];
		dataInputStream.read(bytes);
		return decodeUtf8(bytes);
	}

	private static String readShortString(DataInputStream dataInputStream) throws IOException {
		int i = dataInputStream.readByte() & 0xFF;
		if (i == 0) {
			return "";
		}
		byte[] bytes = new byte[i];
		dataInputStream.read(bytes);
		return decodeUtf8(bytes);
	}

	private static byte[] readBytes(DataInputStream dataInputStream) throws IOException {
		int i = dataInputStream.readInt();
		if (i == 0) {
			return null;
		}
		byte[] bytes = new byte[i];
		dataInputStream.read(bytes);
		return bytes;
	}

	public final void run() {
		try {
			switch (requestType) {
				case -2: {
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
					ServerRequest request = createRequest(null, null);
					request.url = encodeSpaces(url);
					new Thread(request).start();
					return;
				}
				case 1:
					checkUser();
					return;
				case 2: {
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
								int i = request.input.readInt();
								long seconds = request.input.readInt();
								byte[] bytes = readBytes(request.input);
								parseSettings(bytes);
								long endTime = System.currentTimeMillis() + seconds * 1000L;
								eventIndex = i;
								tournamentActive = true;
								tournamentEndTime = endTime;
							} catch (IOException e) {
								state = -1;
							}
						}
						request.closeStream();
						if (state != -1) {
							state = 2;
						}
					}
					return;
				}
				case 3: {
					ServerRequest request = createRequest(baseUrl, "race_result");
					request.addPathPart(Integer.toString(eventIndex));
					request.addPathPart(Integer.toString(trackIndex));
					if (request.sendWithAuth()) {
						raceSubmitted = true;
						lastHistoryId = eventIndex;
						raceEndTime = tournamentEndTime;
						request.closeStream();
						if (state != -1) {
							requestHighscores(2);
						}
					}
					return;
				}
				case 4: {
					String string;
					switch (highscoreType) {
						case 0:
							string = "friends";
							break;
						case 3:
							string = "friends";
							break;
						default:
							string = "total";
							break;
					}
					ServerRequest request = createRequest(baseUrl, "highscores");
					request.addPathPart(string);
					request.addPathPart(Integer.toString(50));
					if (request.sendWithAuth()) {
						try {
							if (request.input.readInt() == -1) {
								state = -1;
							}
							myRank = request.input.readInt();
							myTime = request.input.readInt();
							int i = request.input.readInt();
							rankEntries.removeAllElements();
							while (i-- > 0) {
								int id = request.input.readInt();
								int flag = request.input.readInt();
								String name = readString(request.input);
								int recordTime = request.input.readInt();
								int status = request.input.readInt();
								if (flag == userId) {
									status = 2;
								}
								rankEntries.addElement(new Object[] {
									new Integer(id),
									new Integer(flag),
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
					performHttp();
					return;
				case 12:
					registerUser();
					if (state != -1) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {}
						ServerRequest request = createRequest(baseUrl, "set_billing_uid");
						request.addPathPart(billingUid);
						if (request.sendWithAuth()) {
							try {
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
		if (tournamentActive && System.currentTimeMillis() < tournamentEndTime) {
			return true;
		}
		return false;
	}

	public static int getEventType() {
		return 0 + eventType;
	}

	public static int getRaceTrack() {
		if (tournamentActive && System.currentTimeMillis() <= tournamentEndTime) {
			return GameCanvas.getInstance().getEventType(0 + eventType);
		}
		return -1;
	}

	public static int getTournamentSecondsLeft() {
		long l = tournamentEndTime - System.currentTimeMillis();
		if (l < 0L) {
			l = 0L;
		}
		return (int) (l / 1000L);
	}

	public static void resetEnergy() {
		lastLotteryTime = System.currentTimeMillis();
		energy = 5;
	}

	public static String getEnergyTimeText() {
		long now = System.currentTimeMillis();
		int i = intervalMs - (int) (now - lastLotteryTime);
		if (i < 0) {
			i = 0;
		}
		if (getEnergy() == 5) {
			i = 0;
		}
		int rest = i - i / 3600000 * 3600000;
		int min = rest / 60000;
		int sec = (rest - min * 60000) / 1000;
		return "" + min / 10 + min % 10 + ":" + sec / 10 + sec % 10;
	}

	public static int getEnergy() {
		long now = System.currentTimeMillis();
		if (energy == 5) {
			lastLotteryTime = now;
			return energy;
		}
		while ((now - lastLotteryTime) / (long) intervalMs > 0L) {
			energy++;
			lastLotteryTime += intervalMs;
			if (energy >= 5) {
				lastLotteryTime = now;
				break;
			}
		}
		return energy;
	}

	public static void useEnergy() {
		if (energy == 5) {
			lastLotteryTime = System.currentTimeMillis();
		}
		if (energy > 0) {
			energy--;
		}
	}

	public static int getHighscoreCount() {
		return rankEntries.size();
	}

	public static String getHighscoreName(int i) {
		if (i >= rankEntries.size()) {
			return "";
		}
		return (String) ((Object[]) rankEntries.elementAt(i))[2];
	}

	public static int getHighscoreId(int i) {
		if (i >= rankEntries.size()) {
			return 99999;
		}
		return ((Integer) ((Object[]) rankEntries.elementAt(i))[0]).intValue();
	}

	public static int getHighscoreFlag(int i) {
		if (i >= rankEntries.size()) {
			return 2;
		}
		return ((Integer) ((Object[]) rankEntries.elementAt(i))[4]).intValue();
	}

	public static String formatTime(int i) {
		int rest = i - i / 3600000 * 3600000;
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
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(prevRaceEndTime));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		return month + "." + day + "." + year;
	}

	public static String getRankLabel(int i) {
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
		cancelled = true;
	}

	public static void resetTournament() {
		tournamentActive = false;
		state = 0;
		cancelled = true;
	}

	private static void loadServerData() {
		try {
			InputStream serverDat = baseUrl.getClass().getResourceAsStream("/srvdat.bin");
			DataInputStream dataInputStream;
			int tableCount = (dataInputStream = new DataInputStream(serverDat)).readByte();
			for (int i = 0; i < tableCount; i++) {
				byte[] data = new byte[dataInputStream.readByte()];
				dataInputStream.read(data);
				for (int j = 0; j < data.length; j++) {
					data[j] ^= -90;
				}
				if (i == 0) {
					baseUrl = new String(data);
				}
			}
			dataInputStream.close();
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
		nameChangePending = nameChange;
		tournamentActive = false;
		cancelled = false;
		state = 1;
		runAsync(1);
	}

	private static void checkUser() {
		registerUser();
		if (state == -1) {
			return;
		}
		ServerRequest request = createRequest(baseUrl, "check_user");
		String string = GameCanvas.getInstance().getApp().getAppProperty("Device-ID");
		if (string == null || string.length() == 0) {
			string = "none";
		}
		request.addPathPart(string);
		string = GameCanvas.getInstance().getApp().getAppProperty("MIDlet-Version");
		if (string == null || string.length() == 0) {
			string = "1.0.0";
		}
		request.addPathPart(string);
		string = GameCanvas.getTextStatic(19).toString();
		if (string == null || string.length() == 0) {
			string = "en";
		}
		request.addPathPart(string);
		string = GameCanvas.getInstance().getApp().getAppProperty("M-Cloud-App-Key");
		if (string == null || string.length() == 0) {
			string = "none";
		}
		request.addPathPart(string);
		string = GameCanvas.getInstance().getApp().getAppProperty("M-Cloud-Bundle-ID");
		if (string == null || string.length() == 0) {
			string = "none";
		}
		request.addPathPart(string);
		string = GameCanvas.getInstance().getApp().getAppProperty("DRM_SERVER");
		if (string == null || string.length() == 0) {
			string = "none";
		}
		request.addPathPart(string);
		string = GameCanvas.getInstance().getApp().getAppProperty("DRM_SERVER_KEY");
		if (string == null || string.length() == 0) {
			string = "none";
		}
		request.addPathPart(string);
		request.putParam("tournament_info", "1");
		if (lastHistoryId >= 0) {
			request.putParam("history", Integer.toString(lastHistoryId));
		}
		if (request.sendWithAuth()) {
			try {
				byte[] bytes = readBytes(request.input);
				boolean is_premium = request.input.readInt() > 0;
				if (bytes != null) {
					parseConfig(bytes);
				}
				premiumChanged = premium != is_premium;
				premium = is_premium;
			} catch (IOException e) {
				state = -1;
			}
			request.closeStream();
			if (state != -1) {
				failCount = 0;
				ready = true;
				state = 2;
			}
		}
	}

	private static void registerUser() {
		if (accountState == 0) {
			String string = "";
			int i = 0;
			ServerRequest request;
			if ((request = createRequest(baseUrl, "pre_reg")).sendRequest(null, 0)) {
				try {
					i = request.input.readInt();
					string = readString(request.input);
				} catch (IOException e) {
					state = -1;
				}
				request.closeStream();
				if (state != -1) {
					ServerRequest registerRequest = createRequest(baseUrl, "register");
					String name = GameCanvas.getPlayerName().toString();
					if (name.length() == 0) {
						name = "unknown";
					}
					registerRequest.addPathPart(name);
					if (registerRequest.sendRequest(string, i)) {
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
			ServerRequest request = createRequest(baseUrl, "change_name");
			String string = GameCanvas.getPlayerName().toString();
			if (string.length() == 0) {
				string = "unknown";
			}
			request.addPathPart(string);
			if (request.sendWithAuth()) {
				try {
					readString(request.input);
					accountState = (byte) 1;
					if (string.length() == 0) {
						GameCanvas.setPlayerName(TextRenderer.toBuffer(string));
					}
					GameCanvas.getInstance().saveProgress();
				} catch (IOException e) {
					state = -1;
				}
				request.closeStream();
			}
		}
	}

	public static void startTournamentInfo(boolean _preRaceUpdate) {
		preRaceUpdate = _preRaceUpdate;
		cancelled = false;
		state = 3;
		runAsync(2);
	}

	public static void submitRaceResult(int i) {
		trackIndex = i;
		cancelled = false;
		state = 4;
		runAsync(3);
	}

	public static void requestHighscores(int i) {
		if (i != 0) {
			highscoreType = i;
		} else if (highscoreType == -1) {
			highscoreType = i;
		}
		cancelled = false;
		state = 5;
		runAsync(4);
	}

	public static int getHighscoreType() {
		return highscoreType;
	}

	public static void addFriendAt(int i) {
		if (i < rankEntries.size()) {
			friendId = ((Integer) ((Object[]) rankEntries.elementAt(i))[1]).toString();
			cancelled = false;
			state = 7;
			runAsync(6);
		}
	}

	public static void addFriend(String string) {
		friendId = string;
		cancelled = false;
		state = 7;
		runAsync(6);
	}

	public static void removeFriendAt(int i) {
		if (i < rankEntries.size()) {
			friendId = ((Integer) ((Object[]) rankEntries.elementAt(i))[1]).toString();
			friendName = (String) ((Object[]) rankEntries.elementAt(i))[2];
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

	public static int getProbability(int row, int column, int fallback) {
		if (probTable == null) {
			return fallback;
		}
		if (row < probTable.length && row >= 0 && probTable[row][column] >= 0) {
			return probTable[row][column];
		}
		return fallback;
	}

	public static int getCost(int row, int column, int fallback) {
		if (costTable == null) {
			return fallback;
		}
		if (row < costTable.length && row >= 0) {
			return costTable[row][column];
		}
		return fallback;
	}

	public static byte getFlagByte(int index, byte fallback) {
		if (flagBytes == null) {
			return fallback;
		}
		if (index < flagBytes.length && index >= 0) {
			return flagBytes[index];
		}
		return fallback;
	}

	public static int getStat(int row, int column, int fallback) {
		if (statTable == null) {
			return fallback;
		}
		if (row < statTable.length && row >= 0) {
			return statTable[row][column];
		}
		return fallback;
	}

	public static int[] getSpeedRow(int speedRow, int[] fallback) {
		if (speedTable == null) {
			return fallback;
		}
		if (speedRow < speedTable.length && speedRow >= 0) {
			return speedTable[speedRow];
		}
		return fallback;
	}

	public static int[] getStatRow(int statRow, int[] stats) {
		if (statTable == null) {
			return stats;
		}
		if (statRow < statTable.length && statRow >= 0) {
			return statTable[statRow];
		}
		return stats;
	}

	public static int getBonus(int row, int column, int fallback) {
		if (bonusTable == null) {
			return fallback;
		}
		if (row < bonusTable.length && row >= 0) {
			return bonusTable[row][column];
		}
		return fallback;
	}

	private static void parseConfig(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			in.readByte();
			if (8 >= in.readInt()) {
				String keyText = readShortString(in);
				int duration = in.readInt();
				int count = in.readByte();
				int[][] newProbTable = new int[count][4];
				for (int i = 0; i < count; i++) {
					newProbTable[i][0] = in.readInt();
					newProbTable[i][1] = in.readInt();
					newProbTable[i][2] = in.readInt();
					newProbTable[i][3] = in.readInt();
				}
				count = in.readByte();
				int[][] newCostTable = new int[count][5];
				byte[] newFlagBytes = new byte[count];
				int[][] carValues = new int[count][];
				int[][] newSpeedTable = new int[count][];
				int[][] newStatTable = new int[count][];
				for (int i = 0; i < count; i++) {
					newCostTable[i][0] = in.readInt();
					newCostTable[i][1] = in.readInt();
					newCostTable[i][2] = in.readInt();
					newCostTable[i][3] = in.readInt();
					newCostTable[i][4] = in.readInt();
					byte entryCount = in.readByte();
					newFlagBytes[i] = entryCount;
					carValues[i] = new int[entryCount];
					newSpeedTable[i] = new int[entryCount];
					newStatTable[i] = new int[entryCount];
					for (int j = 0; j < entryCount; j++) {
						carValues[i][j] = in.readInt();
						newStatTable[i][j] = in.readInt() << 12;
						if (j == 0) {
							newSpeedTable[i][j] = 0;
						} else {
							newSpeedTable[i][j] = MathUtil.multiply(newStatTable[i][j - 1], 54613);
						}
					}
				}
				count = in.readByte();
				int[][] newBonusTable = new int[count][4];
				for (int i = 0; i < count; i++) {
					newBonusTable[i][0] = in.readInt();
					newBonusTable[i][1] = in.readInt();
					newBonusTable[i][2] = in.readInt();
					newBonusTable[i][3] = in.readInt();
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
				probTable = newProbTable;
				costTable = newCostTable;
				flagBytes = newFlagBytes;
				speedTable = newSpeedTable;
				statTable = newStatTable;
				bonusTable = newBonusTable;
				lotteryTable = newLotteryTable;
				intervalMs = duration;
				CloudClient.setSession(sessionId, sessionKey);
				savedState = data;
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
		int row = -1;
		for (int i = 0; i < tierTable.length; i++) {
			if (currentRank >= tierTable[i][0] && currentRank <= tierTable[i][1]) {
				row = i;
			}
		}
		if (apply) {
			hasRaceResult = true;
			prevHistoryId = lastHistoryId;
			prevRaceEndTime = raceEndTime;
		}
		rewardList.removeAllElements();
		int[] r;
		if (row < 0) {
			return;
		}
		if ((r = tierTable[row])[2] > 0) {
			rewardList.addElement(new String[] {
				GameCanvas.getTextStatic(111).toString(),
				Integer.toString(r[2])});
			if (apply) {
				GameCanvas.getInstance().addCash(r[2]);
			}
		}
		switch (r[6]) {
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
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			dataInputStream.readInt();
			int[][] table = new int[tierTable.length][];
			for (int i = 0; i < tierTable.length; i++) {
				int[] row = new int[tierTable[i].length];
				table[i] = row;
				row[0] = tierTable[i][0];
				row[1] = tierTable[i][1];
				row[2] = dataInputStream.readInt();
				row[3] = dataInputStream.readByte();
				row[4] = dataInputStream.readByte();
				row[5] = dataInputStream.readByte();
				row[6] = dataInputStream.readByte();
			}
			tierTable = table;
		} catch (IOException ioexception) {
			state = -1;
		} finally {
			try {
				dataInputStream.close();
			} catch (IOException e) {}
		}
	}

	private static void parseSettings(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			in.readInt();
			byte newEventType = in.readByte();
			byte newLevel = in.readByte();
			int newCarClass = in.readInt();
			eventType = newEventType;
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

	public static void requestNameChange(String string) {
		pendingName = string;
		cancelled = false;
		state = 6;
		runAsync(5);
	}

	public static void linkTwitter(String string, String secret) {
		twitterId = string;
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

	private void addPathPart(String string) {
		pathParts.addElement(string);
	}

	private void putParam(String key, String value) {
		method = "POST";
		params.put(key, value);
	}

	private boolean sendWithAuth() {
		return sendRequest(authToken, userId);
	}

	private boolean sendRequest(String token, int userId) {
		if (token == null) {
			url = url + path + "/";
		} else {
			if (needsSettingsSync && registered) {
				putParam("client_settings", CloudClient.encodeSettings(buildClientSettings()));
			}
			String string = "";
			try {
				if (params.size() > 0) {
					byte[] buffer = CloudClient.buildQuery(params).getBytes("UTF-8");
					int checksum = crc32(buffer, 0, buffer.length);
					char[] chars = {'0', '0', '0', '0', '0', '0', '0', '0'};
					String hex = Integer.toHexString(checksum);
					hex.getChars(0, hex.length(), chars, 8 - hex.length());
					string = new String(chars);
				}
			} catch (Exception exception) {}
			pathParts.insertElementAt(Long.toString(System.currentTimeMillis()), 0);
			String[] strings = new String[pathParts.size() + 1];
			strings[0] = path;
			for (int i = 0; i < pathParts.size(); i++) {
				strings[i + 1] = (String) pathParts.elementAt(i);
			}
			String signature = computeSignature(strings, token, userId, string);
			url = url + path + "/" + userId + "/" + signature + "/";
			for (int i = 0; i < pathParts.size(); i++) {
				url = url + CloudClient.urlEncode((String) pathParts.elementAt(i)) + "/";
			}
		}
		resultCode = -1;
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
		if (responseCode != 200 && input == null) {
			state = -1;
		} else {
			try {
				if (readResponse(token, userId)) {
					if ((resultCode = input.readInt()) != 0
							&& resultCode != 4
							&& resultCode != 16
							&& resultCode != 15
							&& resultCode != 2) {
						state = -1;
					}
					if (registered) {
						needsSettingsSync = false;
					}
				}
			} catch (Throwable e) {
				state = -1;
			}
		}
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
			if ((read = input.readInt()) == 3) {
				state = -5;
				return false;
			}
			if (read != 0) {
				state = -1;
				return false;
			}
			int time = input.readInt();
			String snTime = readString(input);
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
				String sn = new String(chars);
				String string = computeSignature(new String[] {
					path,
					Integer.toString(time)},
						token, userId, sn);
				if (!string.equals(snTime) && snTime.length() > 0) {
					state = -1;
					return false;
				}
				timeOffset = time;
				timeSync = System.currentTimeMillis();
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (Throwable e) {}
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
			int n = input.readInt();
			while (n-- > 0 && state != -1) {
				String key;
				if ((key = readString(input)).equals("game_config")) {
					parseConfig(readBytes(input));
					continue;
				}
				if (key.equals("update_info")) {
					DataInputStream upIn = new DataInputStream(new ByteArrayInputStream(readBytes(input)));
					try {
						int v = upIn.readInt();
						String ver = readString(upIn);
						String url = readString(upIn);
						updateVersion = ver;
						updateLevel = v;
						updateUrl = url;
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
						int flag = in.readInt();
						if (flag == 4) {
							tournamentActive = false;
						} else if (flag == 0) {
							int idx = in.readInt();
							long sec = in.readInt();
							parseSettings(readBytes(in));
							long event = System.currentTimeMillis() + sec * 1000L;
							eventIndex = idx;
							tournamentActive = true;
							tournamentEndTime = event;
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
		} catch (Throwable exceptions) {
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
		if (bytes != null) {
			input = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		responseCode = code;
	}

	public static void loadState(DataInputStream in) {
		try {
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
			if ((accountState = in.readByte()) == 1) {
				userId = in.readInt();
				authToken = in.readUTF();
				energy = in.readByte();
				lastLotteryTime = in.readLong();
				raceSubmitted = in.readBoolean();
				hasRaceResult = in.readBoolean();
				lastHistoryId = in.readInt();
				prevHistoryId = in.readInt();
				raceEndTime = in.readLong();
				prevRaceEndTime = in.readLong();
				int len;
				if ((len = in.readInt()) > 0) {
					savedState = new byte[len];
					in.read(savedState);
					parseConfig(savedState);
				}
			}
		} catch (Throwable t) {
			throw ServerRequest.<RuntimeException>throwUnchecked(t);
		}
	}

	public static void saveState(DataOutputStream out) {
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
				out.writeLong(lastLotteryTime);
				out.writeBoolean(raceSubmitted);
				out.writeBoolean(hasRaceResult);
				out.writeInt(lastHistoryId);
				out.writeInt(prevHistoryId);
				out.writeLong(raceEndTime);
				out.writeLong(prevRaceEndTime);
				if (savedState == null) {
					out.writeInt(0);
					return;
				}
				out.writeInt(savedState.length);
				out.write(savedState);
			}
		} catch (Throwable t) {
			throw ServerRequest.<RuntimeException>throwUnchecked(t);
		}
	}

	public static void resetState() {
		loadServerData();
		failCount = 0;
		accountState = 0;
		userId = 0;
		authToken = null;
		energy = 5;
		lastLotteryTime = System.currentTimeMillis();
		raceSubmitted = false;
		hasRaceResult = false;
		lastHistoryId = -1;
		prevHistoryId = -1;
		raceEndTime = 0L;
		prevRaceEndTime = 0L;
		probTable = null;
		costTable = null;
		bonusTable = null;
		lotteryTable = defaultCosts;
		savedState = null;
		lastLotteryServerTime = 0;
		updateVersion = null;
		updateLevel = -1;
		updateUrl = null;
		billingUid = "";
		registered = false;
		needsSettingsSync = false;
		GameMenuScreen.firstRunFlag = true;
		premium = false;
	}

	public static final String decodeUtf8(byte[] data) {
		int length;
		char[] buffer = new char[length = data.length];
		int i = 0;
		for (int j = 0; j < length; j++) {
			int byte0;
			if ((byte0 = data[j] & 0xFF) <= 127) {
				buffer[i++] = (char) byte0;
			} else if (byte0 >> 3 == 30) {
				buffer[i++] = (char) ((((byte0 & 7) << 6 | data[j + 1] & 0x3f) << 6 | data[j + 2] & 0x3f) << 6
						| data[j + 3] & 0x3f);
				j += 3;
			} else if (byte0 >> 4 == 14) {
				buffer[i++] = (char) (((byte0 & 0xf) << 6 | data[j + 1] & 0x3f) << 6 | data[j + 2] & 0x3f);
				j += 2;
			} else if (byte0 >> 5 == 6) {
				buffer[i++] = (char) ((byte0 & 0x1f) << 6 | data[j + 1] & 0x3f);
				j++;
			}
		}
		return new String(buffer, 0, i);
	}

	// two CRC32 values over the request parts salted with both ends of the token
	private static String computeSignature(String[] parts, String token, int userId, String bodyCrc) {
		if (token == null || userId == 0) {
			return "0000000000000000";
		}
		String s1 = Integer.toString(userId);
		String s2 = Integer.toString(userId);
		for (int i = 0; i < parts.length; i++) {
			s1 += parts[i];
			if (i > 0) {
				s2 += parts[i];
			}
		}

		s1 += token.substring(0, 10);
		s2 += (token.substring(token.length() - 10, token.length()) + bodyCrc);

		byte[] bytes1 = s1.getBytes();
		int crc1 = crc32(bytes1, 0, bytes1.length);
		byte[] bytes2 = s2.getBytes();
		int crc2 = crc32(bytes2, 0, bytes2.length);
		char[] chars = {'0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0', '0', '0' };

		String hex1 = Integer.toHexString(crc1);
		hex1.getChars(0, hex1.length(), chars, 8 - hex1.length());

		String hex2 = Integer.toHexString(crc2);
		hex2.getChars(0, hex2.length(), chars, 16 - hex2.length());
		return new String(chars);
	}

	private static int crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (length-- > 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
		}
		return ~crc;
	}

	private static int nextCrypto() {
		cryptoSeed = cryptoSeed * 125 % 2796203;
		return Math.abs(cryptoSeed) - 1;
	}

	public static int getServerTime() {
		if (timeSync == 0L && timeOffset == 0) {
			return (int) (System.currentTimeMillis() / 1000L);
		}
		return (int) ((System.currentTimeMillis() - timeSync) / 1000L)
			+ timeOffset;
	}

	public static boolean isLotteryDue() {
		if (!registered) {
			return false;
		}
		if (lastLotteryServerTime != 0 && timeOffset - lastLotteryServerTime <= 86400L) {
			return false;
		}
		return true;
	}

	public static boolean rollLottery(int slot) {
		lotterySlot = slot;
		lastLotteryServerTime = timeOffset;
		int total = 0;
		for (int i = 0; i < lotteryTable.length; i++) {
			total += lotteryTable[i][0];
		}
		int roll = nextCrypto() % total;
		int i = 0;
		while (roll > lotteryTable[i][0]) {
			roll -= lotteryTable[i][0];
			i++;
		}
		lotteryResult = "";
		switch (lotteryTable[i][1]) {
			case 1:
				lotteryResult += "|"
					+ Integer.toString(lotteryTable[i][2])
					+ " "
					+ GameCanvas.getTextStatic(111).toString();
				GameCanvas.getInstance().addCash(lotteryTable[i][2]);
				sendBillingLog("lottery", bonusKeys[i], "");
				break;
			case 2: {
				Vector v = new Vector();
				for (int j = 0; j < 7; j++) {
					v.addElement(new Integer(j));
				}
				while (v.size() > lotteryTable[i][2]) {
					v.removeElementAt(nextCrypto() % v.size());
				}
				String bonusKey = "";
				for (int j = 0; j < v.size(); j++) {
					int idx = ((Integer) v.elementAt(j)).intValue();
					lotteryResult += "|"
						+ GameCanvas.getTextStatic(GameMenuScreen.bonusLabels[idx]).toString();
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
		for (int j = 0; j < lotteryPicks.length; j++) {
			lotteryPicks[j] = 0;
		}
		lotteryPicks[lotterySlot] = lotteryTable[i][1];
		if (lotteryPicks[lotterySlot] == 0) {
			// an empty pick still shows a prize on one of the other slots
			int idx;
			if ((idx = nextCrypto() % (lotteryPicks.length - 1)) >= lotterySlot) {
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
		logUserId = Integer.toString(userId);
		logTournamentId = Integer.toString(eventIndex);
		logEventIdx = Integer.toString(eventType);
		switch (GameCanvas.getInstance().getEventType(eventType)) {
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
		for (int i = 0; i < 3; i++) {
			switch (GameCanvas.getInstance().getCarSlot(i)) {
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
		billingSource = source;
		billingItemId = itemId;
		billingItemComment = itemComment;
		runAsync(-2);
	}

	private static String encodeSpaces(String string) {
		String s = "";
		int i = 0;
		int start = 0;
		while ((i = string.indexOf(" ", i)) > 0) {
			s += string.substring(start, i);
			s += "%20";
			start = ++i;
		}
		s += string.substring(start, string.length());
		return s;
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
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		GameCanvas game = GameCanvas.getInstance();
		try {
			out.writeInt(1);
			out.writeByte(3);
			int carCount = game.getCarCount();
			out.writeByte(carCount);
			byte[] carIds = GameCanvas.getCarIds();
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
				out.writeLong(lastLotteryTime);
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
			in.readInt();
			byte section;
			while ((section = in.readByte()) != 0) {
				switch (section) {
					case 3: {
						byte[] carIds = GameCanvas.getCarIds();
						byte[] carData = GameCanvas.getCarOrder();
						byte count = in.readByte();
						int current = GameCanvas.getOwnedCount();
						for (int i = 0; i < count; i++) {
							byte carId;
							if ((carId = in.readByte()) != -1
									&& carId < carIds.length
									&& !game.hasCar(carId)) {
								GameCanvas.appendCarId(carIds, carId);
								game.removeCarId(carData, carId);
								current++;
							}
						}
						GameCanvas.setOwnedCount((byte) current);
						break;
					}
					case 4:
						game.mergeEventRecords(in);
						break;
					case 5: {
						int base;
						if ((base = game.getCashBalance() + in.readInt() - 45000) < 0) {
							base = 0;
						}
						game.setCashBalance(base);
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
							lastLotteryTime = in.readLong();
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
		String id = "";
		String imei = null;
		boolean checked = false;
		int platform;
		String val;
		if ((platform = detectPlatform()) == 1) {
			if ((val = System.getProperty("phone.imei")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				checked = true;
			} else if ((val = System.getProperty("com.nokia.IMEI")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				checked = true;
			}
		} else if (platform == 2) {
			if ((val = System.getProperty("com.sonyericsson.imei")) != null
					&& !val.equalsIgnoreCase("")) {
				imei = val;
				checked = true;
			}
		} else if (platform == 0) {
			String plain = System.getProperty("IMEI");
			if ((plain == null || plain.equals(""))
					&& (val = System.getProperty("com.motorola.IMEI")) != null
					&& !val.equals("")) {
				imei = val;
				checked = true;
			}
		} else if (platform == 4) {
			if ((val = System.getProperty("com.samsung.imei")) != null
					&& !val.equals("")) {
				imei = val;
				checked = true;
			}
		} else if (platform == 3) {
			if ((val = System.getProperty("com.siemens.imei")) != null
					&& !val.equals("")) {
				imei = val;
				checked = true;
			}
		}
		if (!checked && ((imei = System.getProperty("imei")) == null || imei.equals(""))) {
			imei = System.getProperty("phone.imei");
		}
		if (imei != null) {
			id += imei;
		}
		String mp;
		if ((mp = System.getProperty("microedition.platform")) != null) {
			id += mp;
		}
		String mc;
		if ((mc = System.getProperty("microedition.configuration")) != null) {
			id += mc;
		}
		return id;
	}

	private static void xorWithKey(byte[] data, byte[] key) {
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

	public static void setBillingUid(String string) {
		billingChanged |= billingUid != null && !billingUid.equals(string);
		billingUid = string;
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
		throw (T) thrown;
	}

	static {
		for (int index = 256; --index >= 0;) {
			int value = index;
			int bit = 8;
			while (--bit >= 0) {
				value = (value & 1) != 0 ? -306674912 ^ value >>> 1 : value >>> 1;
			}
			crcTable[index] = value;
		}
		defaultCosts = (new int[][] { {100, 0, 2000}, {100, 1, 10000}});
		emptyPair = (new String[] {"", ""});
		lotteryPicks = new int[] {0, 0, 0};
		bonusKeys = (new String[] {"speed.freak", "full.trottle", "super.grip", "multiplier", "ram", "offroad", "berserk", "try", "bounty.low", "bounty.mid", "bounty.hi", "bounty.vhi", "register"});
		pendingAwards = new Vector();
	}
}
