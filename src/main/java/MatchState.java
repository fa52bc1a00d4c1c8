import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * TEMP: a throwaway holding only the members Engine.java uses, so that Engine compiles until the
 * merged EconomyScreen lands; it is replaced then (with PlayerInfo below).
 */
public class MatchState {
	public static boolean matchActive;
	public static boolean hideSoftKeys;

	public int gameState;
	public boolean inputLocked;
	public byte softKeys;
	public byte slot;
	public boolean loaded;

	public Calendar saveDate;
	public String profileName;
	public int progress;
	public byte formation;
	public int budget, balance;
	public byte division;
	public short seasonYear, matchDay, leaguePosition, fanMood;
	public byte[] tactics;
	public int[] playerValues;
	public int transferFunds;
	public int[] messageIds;
	public String[] messageTexts;
	public int messageCount;
	public short statWins, statDraws, statLosses, statGoals;
	public byte boardTrust, squadMorale, captainIndex;
	public byte[] squadOrder;
	public byte[][] trainingPlans, trainingLevels;
	public int[] sponsorDeals;
	public short stadiumCapacity, ticketPrice, attendance;
	public short[] fixtures, fixtureResults;
	public PlayerInfo[] squad;
	public byte[][] staffRatings, leagueTable;
	public byte[][][] teamRatings;
	public int[] scoutReports;
	public String[] scoutNames;
	public short[] playerContracts;
	public byte scoutCount;
	public short[] leagueStats;
	public byte[] playerMorale;
	public PlayerInfo[] transferList;
	public long totalIncome, totalSpend;
	public Hashtable variables;

	public MatchState(Engine engine) {
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void continueState(boolean resume) {
	}

	public void stop() {
	}

	public void release(boolean all) {
	}

	public void dispose() {
	}

	public void paintStatus(Graphics g, int y) {
	}

	public String formatProgress(int progress) {
		return "";
	}

	public static String formatProfileName(String name) {
		return name;
	}

	public static PlayerInfo readPlayer(DataInputStream in) {
		return null;
	}

	public static void writePlayer(DataOutputStream out, PlayerInfo p) {
	}
}

/** TEMP: see above. */
class PlayerInfo {
}
