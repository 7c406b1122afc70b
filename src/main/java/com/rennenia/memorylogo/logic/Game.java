package com.rennenia.memorylogo.logic;

import android.view.View;
import android.widget.ImageView;

import com.rennenia.memorylogo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the memory game, one instance shared by the screens.
 * <p>
 * Modes: 0 single player, 1 two players, 2 challenge. Levels 1 to 10 are the board sizes of SIZES;
 * level 10, 10x10, is for large screens. A pair found gives {@value #PAIR_POINTS} points to the
 * player whose turn it is (player 1 but in two-player games), and a pair right after a pair is a
 * combo worth {@value #COMBO_BONUS_MILLIS} ms of extra time. A level lasts
 * {@value #MILLIS_PER_PAIR} ms a pair in single player, and {@value #CHALLENGE_MILLIS_PER_PAIR} ms a
 * pair in challenge, plus the time left over from the level before.
 */
public class Game {

	public static final int PAIR_POINTS = 10;
	public static final int COMBO_BONUS_MILLIS = 2000;
	public static final int MILLIS_PER_PAIR = 5000;
	public static final int CHALLENGE_MILLIS_PER_PAIR = 3000;
	/** How long a missed pair shows before it is covered again. */
	private static final int LOOK_MILLIS = 800;
	/** Rows and columns of levels 1 to 10. */
	private static final int[][] SIZES = { { 3, 2 }, { 4, 3 }, { 4, 4 }, { 5, 4 }, { 6, 5 }, { 6, 6 }, { 8, 6 }, { 8, 8 }, { 9, 8 }, { 10, 10 } };
	/** The logos, in the order of R.array.logo_names. */
	private static final int[] LOGOS = {
			R.drawable.logo_1, R.drawable.logo_2, R.drawable.logo_3, R.drawable.logo_4, R.drawable.logo_5,
			R.drawable.logo_6, R.drawable.logo_7, R.drawable.logo_8, R.drawable.logo_9, R.drawable.logo_10,
			R.drawable.logo_11, R.drawable.logo_12, R.drawable.logo_13, R.drawable.logo_14, R.drawable.logo_15,
			R.drawable.logo_16, R.drawable.logo_17, R.drawable.logo_18, R.drawable.logo_19, R.drawable.logo_20,
			R.drawable.logo_21, R.drawable.logo_22, R.drawable.logo_23, R.drawable.logo_24, R.drawable.logo_25,
			R.drawable.logo_26, R.drawable.logo_27, R.drawable.logo_28, R.drawable.logo_29, R.drawable.logo_30,
			R.drawable.logo_31, R.drawable.logo_32, R.drawable.logo_33, R.drawable.logo_34, R.drawable.logo_35,
			R.drawable.logo_36, R.drawable.logo_37, R.drawable.logo_38, R.drawable.logo_39, R.drawable.logo_40,
			R.drawable.logo_41, R.drawable.logo_42, R.drawable.logo_43, R.drawable.logo_44, R.drawable.logo_45,
			R.drawable.logo_46, R.drawable.logo_47, R.drawable.logo_48, R.drawable.logo_49, R.drawable.logo_50 };

	public interface GameListener {
		void onCardOpen(int card_id);

		void onCardClose(int card_id, boolean immediately);

		void onPairCorrect(int first_card_id, int second_card_id);

		void onBonus(int bonus_delta);

		void onPointsChange(int player1_pts, int player2_pts, boolean turn, int cards_left);

		void onLevelFinish();

		void onShowToast(int imageID, int textID);
	}

	private static Game instance;

	private GameListener listener;
	private byte mode;
	private int level, rows, columns;
	private boolean largeScreen;
	private Card[] board;
	private int cardsLeft, correctCnt, player1Points, player2Points, timeLeft;
	/** false while it is player 1's turn. */
	private boolean turn;
	/** The open card waiting for its partner, and the missed pair still showing; -1 for none. */
	private int first = -1, missFirst = -1, missSecond = -1;

	public static Game getInstance() {
		if ( instance == null )
			instance = new Game();
		return instance;
	}

	/** Sets the game up for a saved level; its board is handed in with setBoardState. */
	public static Game getInstance(int level, int correctCnt, boolean turn, boolean largeScreen, int player1Points, int player2Points) {
		Game game = getInstance();
		game.setLevel( level );
		game.correctCnt = correctCnt;
		game.turn = turn;
		game.largeScreen = largeScreen;
		game.player1Points = player1Points;
		game.player2Points = player2Points;
		return game;
	}

	public void setGameListener(GameListener listener) {
		this.listener = listener;
	}

	public void setGameMode(byte mode) {
		this.mode = mode;
	}

	public byte getGameMode() {
		return mode;
	}

	/** The labels of the size grid: position p is level p + 1. */
	public String[] getLevels() {
		String[] levels = new String[SIZES.length - 1];
		for ( int i = 0; i < levels.length; i++ )
			levels[i] = SIZES[i][1] + "x" + SIZES[i][0];
		return levels;
	}

	/** Starts the level at grid position position with a new board. */
	public void setGameSize(int position) {
		setLevel( position + 1 );
		newBoard();
	}

	public void nextLevel(boolean clearPoints) {
		setLevel( level + 1 );
		if ( clearPoints )
			player1Points = player2Points = 0;
		newBoard();
	}

	public void restartLevel() {
		player1Points = player2Points = 0;
		newBoard();
	}

	public boolean hasNext() {
		return level < ( largeScreen ? SIZES.length : SIZES.length - 1 );
	}

	public void clear() {
		board = null;
		level = rows = columns = cardsLeft = correctCnt = player1Points = player2Points = timeLeft = 0;
		turn = false;
	}

	private void setLevel(int level) {
		this.level = level;
		rows = SIZES[level - 1][0];
		columns = SIZES[level - 1][1];
		first = missFirst = missSecond = -1;
	}

	/** Pairs of logos drawn at random, none twice, shuffled. */
	private void newBoard() {
		List<Integer> logos = new ArrayList<Integer>();
		for ( int logo : LOGOS )
			logos.add( logo );
		Collections.shuffle( logos );
		List<Card> cards = new ArrayList<Card>();
		for ( int i = 0; i < rows * columns / 2; i++ )
		{
			cards.add( new Card( logos.get( i ), true ) );
			cards.add( new Card( logos.get( i ), true ) );
		}
		Collections.shuffle( cards );
		setBoardState( cards.toArray( new Card[cards.size()] ), cards.size() );
		correctCnt = 0;
		turn = false;
	}

	public void setBoardState(Card[] board, int cardsLeft) {
		this.board = board;
		this.cardsLeft = cardsLeft;
	}

	public Card[] getBoard() {
		return board;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public int getCurrentLevel() {
		return level;
	}

	public int getCardsLeft() {
		return cardsLeft;
	}

	public void setCardsLeft(int cardsLeft) {
		this.cardsLeft = cardsLeft;
	}

	public int getCorrectCnt() {
		return correctCnt;
	}

	public boolean getTurn() {
		return turn;
	}

	public int getPlayer1Points() {
		return player1Points;
	}

	public int getPlayer2Points() {
		return player2Points;
	}

	public void addPlayer1Points(int delta) {
		player1Points += delta;
		pointsChanged();
	}

	private void pointsChanged() {
		listener.onPointsChange( player1Points, player2Points, turn, cardsLeft );
	}

	/** The countdown of modes 0 and 2, in milliseconds. */
	public int getLevelTime() {
		int pairs = rows * columns / 2;
		return mode == 2 ? pairs * CHALLENGE_MILLIS_PER_PAIR + timeLeft : pairs * MILLIS_PER_PAIR;
	}

	/** The time left at the end of a challenge level, added to the next level's time. */
	public void setTimeLeft(int millis) {
		timeLeft = Math.max( 0, millis );
	}

	/** The player touched card id. */
	public void touchedCard(int id) {
		if ( board[id].removed || id == first )
			return;
		if ( missFirst >= 0 )
		{
			listener.onCardClose( missFirst, true );
			listener.onCardClose( missSecond, true );
			missFirst = missSecond = -1;
		}
		if ( first < 0 )
		{
			first = id;
			listener.onCardOpen( id );
			return;
		}
		int other = first;
		first = -1;
		if ( board[other].imageID == board[id].imageID )
		{
			board[other].removed = board[id].removed = true;
			cardsLeft -= 2;
			correctCnt++;
			if ( mode == 1 && turn )
				player2Points += PAIR_POINTS;
			else
				player1Points += PAIR_POINTS;
			listener.onPairCorrect( other, id );
			pointsChanged();
			int logo = 0;
			while ( LOGOS[logo] != board[id].imageID )
				logo++;
			listener.onShowToast( board[id].imageID, logo );
			if ( correctCnt > 1 )
				listener.onBonus( COMBO_BONUS_MILLIS );
			if ( cardsLeft == 0 )
				listener.onLevelFinish();
		}
		else
		{
			listener.onCardOpen( id );
			listener.onCardClose( other, false );
			listener.onCardClose( id, false );
			missFirst = other;
			missSecond = id;
			correctCnt = 0;
			if ( mode == 1 )
			{
				turn = !turn;
				pointsChanged();
			}
		}
	}

	/** A card of the board; GameActivity gives it its view, with the card's back as background. */
	public class Card {

		public ImageView view;
		private final int imageID;
		private boolean removed;
		private final Runnable cover = new Runnable() {
			@Override
			public void run() {
				view.setImageDrawable( null );
			}
		};

		public Card(int imageID, boolean notRemoved) {
			this.imageID = imageID;
			this.removed = !notRemoved;
		}

		public void open() {
			view.removeCallbacks( cover );
			view.setImageResource( imageID );
		}

		/** Covers the logo again, at once or after a short look. */
		public void close(boolean immediately) {
			view.removeCallbacks( cover );
			if ( immediately )
				cover.run();
			else
				view.postDelayed( cover, LOOK_MILLIS );
		}

		public void remove() {
			removed = true;
			view.setVisibility( View.INVISIBLE );
		}

		public boolean isRemoved() {
			return removed;
		}

		public int getImageID() {
			return imageID;
		}
	}
}
