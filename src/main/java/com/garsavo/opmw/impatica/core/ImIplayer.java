/*
 * Plays back a frame-based animation with sprites, sounds and clickable buttons, read from a
 * stream. open parses the header and member table, and recOpen hands out members through one
 * shared record. step is the per-tick driver: it serves pending jumps, pauses, zoom and scroll,
 * runs filmStepFrame to interpret one frame of opcodes, and calls refresh to redraw only the dirty
 * rectangle m_rect into the screen buffer m_irgb. Sprites sit in channel slots, may be linked into
 * parent/child trees, and are laid out by spriteTransform and drawn by spriteDraw. Transitions run
 * either per sprite or over the whole dirty area across 16 calls of wipe, and decoded bitmaps live
 * in an LRU cache that is trimmed whenever an allocation fails.
 */
package com.garsavo.opmw.impatica.core;

import com.garsavo.opmw.util.Logger;

import java.io.IOException;

public class ImIplayer extends ImBase {
	/**
	 * Number of steps in a full-screen wipe: wipe finishes when m_wipestep reaches it, wipex2
	 * grows strips in sixteenths, and FILMWIPE divides the wipe time by it.
	 */
	private static final int		WIPESTEPS					= 16;
	/**
	 * Wipe codes come from the film data (FILMWIPE, FILMWIPEIN and FILMWIPEOUT) and pick a case in
	 * wipe, refreshWipe or refreshWipe3; the numbering has gaps, and unlisted codes fall to the
	 * default branches.
	 */
	private static final int		WIPEFADE					= 53;
	private static final int		WIPENONE					= 0;
	private static final int		WIPERIGHT					= 1;
	private static final int		WIPELEFT					= 2;
	private static final int		WIPEDOWN					= 3;
	private static final int		WIPEUP						= 4;
	private static final int		WIPECENTEROUTHORIZONTAL		= 5;
	private static final int		WIPEEDGESINHORIZONTAL		= 6;
	private static final int		WIPECENTEROUTVERTICAL		= 7;
	private static final int		WIPEEDGESINVERTICAL			= 8;
	private static final int		WIPECENTEROUTSQUARE			= 9;
	private static final int		WIPEEDGESINSQUARE			= 10;
	private static final int		WIPEPUSHLEFT				= 11;
	private static final int		WIPEPUSHRIGHT				= 12;
	private static final int		WIPEPUSHDOWN				= 13;
	private static final int		WIPEPUSHUP					= 14;
	private static final int		WIPEREVEALUP				= 15;
	private static final int		WIPEREVEALUPRIGHT			= 16;
	private static final int		WIPEREVEALRIGHT				= 17;
	private static final int		WIPEREVEALDOWNRIGHT			= 18;
	private static final int		WIPEREVEALDOWN				= 19;
	private static final int		WIPEREVEALDOWNLEFT			= 20;
	private static final int		WIPEREVEALLEFT				= 21;
	private static final int		WIPEREVEALUPLEFT			= 22;
	private static final int		WIPEPIXELSFAST				= 23;
	private static final int		WIPEBLOCKS					= 25;
	private static final int		WIPERANDOMROWS				= 27;
	private static final int		WIPERANDOMCOLUMNS			= 28;
	private static final int		WIPECOVERDOWN				= 29;
	private static final int		WIPECOVERDOWNLEFT			= 30;
	private static final int		WIPECOVERDOWNRIGHT			= 31;
	private static final int		WIPECOVERLEFT				= 32;
	private static final int		WIPECOVERRIGHT				= 33;
	private static final int		WIPECOVERUP					= 34;
	private static final int		WIPECOVERUPLEFT				= 35;
	private static final int		WIPECOVERUPRIGHT			= 36;
	private static final int		WIPEVENETIANBLINDS			= 37;
	private static final int		WIPEZOOMOPEN				= 47;
	private static final int		WIPEZOOMCLOSE				= 48;
	private static final int		WIPEVERTICALBLINDS			= 49;
	private static final int		WIPEPIXELS					= 51;
	private static final int		WIPECIRCLEIN				= 55;
	private static final int		WIPECIRCLEOUT				= 56;
	private static final int		WIPEDIAMONDIN				= 57;
	private static final int		WIPEDIAMONDOUT				= 58;
	private static final int		WIPEPLUSIN					= 59;
	private static final int		WIPEPLUSOUT					= 60;
	private static final int		WIPEWEDGE					= 61;
	private static final int		WIPEWHEEL1					= 62;
	private static final int		WIPEWHEEL2					= 63;
	private static final int		WIPEWHEEL3					= 64;
	private static final int		WIPEWHEEL4					= 65;
	private static final int		WIPEWHEEL8					= 66;
	private static final int		WIPECOMBHORIZONTAL			= 67;
	private static final int		WIPECOMBVERTICAL			= 68;
	private static final int		WIPEANIMATE					= 54;

	/**
	 * Holds each value from 0 to 15 exactly once, giving a scattered order for the random rows,
	 * random columns, pixel and default block wipes; m_wipeseq is the same set in order, used by
	 * the blinds wipes.
	 */
	private static final int[]		m_wiperan					= new int[] { 0, 11, 2, 6, 14, 7, 4, 9, 15, 1,
			10, 5, 12, 3, 8, 13									};

	private static final int[]		m_wipeseq					= new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12, 13, 14, 15									};

	private final static boolean	AUTOSCALE					= true;

	/**
	 * Picture type codes, read from byte 4 of a cast member record; spriteDraw and spriteTransform
	 * switch on them.
	 */
	private static final int		PICTYPESHAPELINE			= 5;
	private static final int		PICTYPESHAPEOVAL			= 6;
	private static final int		PICTYPESHAPEOVALFILLED		= 7;
	private static final int		PICTYPESHAPERECT			= 8;
	private static final int		PICTYPESHAPERECTFILLED		= 9;
	private static final int		PICTYPESHAPEROUNDRECT		= 10;
	private static final int		PICTYPESHAPEROUNDRECTFILLED	= 11;
	private static final int		PICTYPESHAPETHICK			= 14;
	private static final int		PICTYPESHAPEPOLY			= 12;
	private static final int		PICTYPESHAPEPOLYFILLED		= 13;
	private static final int		PICTYPESHAPEPOLYREL			= 17;
	private static final int		PICTYPESHAPEPOLYFILLEDREL	= 18;
	private static final int		PICTYPEGIF					= 1;
	private static final int		PICTYPEJPEG					= 2;
	private static final int		PICTYPETEXT					= 3;
	private static final int		PICTYPETEXTEDITABLE			= 4;
	private static final int		PICTYPETEXTSCROLLING		= 16;
	private static final int		PICTYPEVIDEO				= 15;

	/**
	 * Film opcodes, one byte each, interpreted by filmStepFrame; most operands follow as
	 * variable-length numbers.
	 */
	private static final int		FILMERASE					= 2;
	private static final int		FILMGOFRAME					= 3;
	private static final int		FILMBUTTON					= 0;
	private static final int		FILMPIC						= 7;
	private static final int		FILMSCRIPT					= 8;
	private static final int		FILMPAUSE					= 21;
	private static final int		FILMFRAMESIZE				= 16;
	private static final int		FILMSOUND					= 9;
	private static final int		FILMSOUNDLOOP				= 10;
	private static final int		FILMSOUNDWAIT				= 20;
	private static final int		FILMBACKGROUNDCOLOR			= 18;
	private static final int		FILMWIPE					= 19;
	private static final int		FILMSHAPE					= 23;
	private static final int		FILMPICSCALE				= 24;
	private static final int		FILMWIPEFULL				= 25;
	private static final int		FILMBUTTON0					= 26;
	private static final int		FILMWAITFOREVER				= 27;
	private static final int		FILMCUEWAIT					= 28;
	private static final int		FILMSOUNDSTOP				= 29;
	private static final int		FILMLINK					= 30;
	private static final int		FILMALPHA					= 31;
	private static final int		FILMCOLOR					= 32;
	private static final int		FILMMOVETO					= 33;
	private static final int		FILMROTATE					= 34;
	private static final int		FILMSCALE					= 35;
	private static final int		FILMSCALEBOTH				= 36;
	private static final int		FILMWIPEIN					= 37;
	private static final int		FILMWIPEOUT					= 38;
	private static final int		FILMANIMATE					= 39;
	private static final int		FILMBITMAPFILL				= 40;
	private static final int		FILMERASETRACKS				= 41;
	private static final int		FILMSOUNDONCLICK			= 42;
	private static final int		FILMSOUNDSTOPONCLICK		= 43;
	private static final int		FILMSOUNDONCLICK2			= 44;
	private static final int		FILMSOUNDSTOPONCLICK2		= 45;
	private static final int		FILMBITMAPFILLSCALE			= 46;
	private static final int		FILMRECNEXT					= 47;
	private static final int		FILMTEMPO					= 0x0b;
	private static final int		FILMWAIT1					= 0x11;
	private static final int		FILMWAIT					= 0x0d;

	private final static byte		LIBIDTYPEINVALID			= 0;
	private final static byte		LIBIDTYPECODE				= 1;
	private final static byte		LIBIDTYPEBINARY				= 2;
	private final static byte		LIBIDTYPEDICTIONARY			= 3;
	private final static byte		LIBIDTYPEFILM				= 4;
	private final static byte		LIBIDTYPEPIC				= 6;
	private final static byte		LIBIDTYPESOUND				= 7;
	private final static byte		LIBIDTYPETEXT				= 8;
	private final static byte		LIBIDTYPEFILMLABELS			= 9;
	private final static byte		LIBIDTYPECODELOCAL			= 10;
	private final static byte		LIBIDTYPESHAPE				= 11;
	private final static byte		LIBIDTYPEBINARYEND			= 13;
	/**
	 * This member holds the label table: a 32-bit count, then 8 bytes per label giving the offset
	 * of its name and its frame number, as read by filmLabel, filmMarker and symbolrantoCompare.
	 */
	public final static int			LIBFILMLABELSID				= 3;
	private final static int		LIBCODESYMBOLSID			= 2;
	public final static int			LIBUSERID					= 5;
	private static final int		LIBFILMNAMES				= 4;

	/**
	 * Pause states kept in m_pausestate; step advances the film only under PAUSENONE or PAUSECUE,
	 * and keypress releases only PAUSEKEY and PAUSEFOREVER.
	 */
	public static final int			PAUSENONE					= 0;
	public static final int			PAUSELINGO					= 1;
	public static final int			PAUSEKEY					= 2;
	public static final int			PAUSEFOREVER				= 3;
	public static final int			PAUSECUE					= 4;
	public static final int			PAUSECONSOLE				= 5;
	private static final int		LIBFILMID					= 1;
	/**
	 * Added to a cast number from the film to get its member id, so cast 1 is member 8.
	 */
	public static final int			CASTOFFSET					= 7;
	private static final int		MQUANTUM					= 100;
	/**
	 * step returns 1 instead of a delay when transitions are off, nothing is paused and fewer than
	 * this many wait ticks remain.
	 */
	private static final int		TQUANTUM					= 0x14;
	private static final int		ZOOMIN						= 0;
	private static final int		ZOOMAX						= 10;
	/**
	 * Scale factor applied once per zoom level by zoomChange; ZOOMIN is the fitted level and
	 * ZOOMAX the cap enforced by zoom.
	 */
	private static final int		ZOOMSTEP					= 0xc000;
	/**
	 * lruSearch considers only entries beyond this many from the front as candidates for reuse.
	 */
	final static int				LRUMAX						= 40;

	/**
	 * Frame number last reached by a wait opcode or a jump.
	 */
	public int						currentFrameLabel			= -1;
	boolean							canProceed					= true;

	/**
	 * m_tx and m_ty hold the pixel shift refreshWipe applies for cover wipes, which refresh undoes
	 * after the sprite is drawn; m_zoom0 is the zoom level already applied, compared with m_zoom
	 * in step.
	 */
	int								m_ini;
	int								m_tx;
	int								m_ty;
	int								m_zoom0;

	/**
	 * Label that keypress requests as a jump, filled by FILMBUTTON0.
	 */
	StringBuffer					m_filmbutton0				= new StringBuffer();

	/**
	 * Screen size given through screenSize; while it is zero, sizeSet does not fit the frame.
	 */
	int								m_sheight;
	int								m_swidth;

	/**
	 * Scroll request accumulated by scroll and consumed by step through scrollChange.
	 */
	int								m_scrollx;
	int								m_scrolly;
	/**
	 * Frame jump requested for the next step; -1 means none.
	 */
	public int						m_filmgoframe				= 0;

	int								m_rotation;
	/**
	 * Label jump requested for the next step; step empties it once resolved.
	 */
	StringBuffer					m_filmlabel					= new StringBuffer();

	public boolean					m_licensed;
	/**
	 * Frame size from FILMFRAMESIZE, in film units before scaling.
	 */
	public int						m_fheight;
	public int						m_fwidth;
	int								m_height;
	/**
	 * Marker seek for the next step: a positive value moves to the next marker, a negative one to
	 * the previous.
	 */
	public int						m_seekrel;
	int								m_width;
	/**
	 * Zoom level from 0 to ZOOMAX; at 0 the arrow keys move the button selection instead of
	 * scrolling.
	 */
	public int						m_zoom;
	public ImIstream				m_in;
	/**
	 * m_frame is the screen area covered by the scaled film, clipped to the screen; m_rect is the
	 * dirty area still to repaint and is empty when nothing is pending.
	 */
	public ImRect					m_frame						= new ImRect();
	public ImRect					m_rect						= new ImRect();
	ImIsys							m_sys;
	public boolean					m_transitions;
	/**
	 * True for 'I' streams, whose members are found lazily by recIncremental instead of from a
	 * table read up front.
	 */
	public boolean					m_incremental;
	public int						m_pausestate;
	public boolean					m_memlow;
	/**
	 * Indexed by channel; slot 0 is never used, and spriteGet grows the array on demand.
	 */
	public ImSprite[]				m_sprite					= null;
	int								m_spriten					= 100;
	int								m_colorbkg;
	/**
	 * m_irgb is the displayed screen; m_irgb0 receives the new frame while a full-screen wipe
	 * runs; m_bufwipergb keeps the screen before a sprite pattern wipe; m_wipetemprgb keeps the
	 * old screen for push and shape wipes and is handed back by newScreenBuffer when no wipe runs.
	 */
	public ImIrgb					m_irgb;
	ImIrgb							m_irgb0;
	ImIrgb							m_bufwipergb;
	ImIrgb							m_wipetemprgb;
	/**
	 * Milliseconds between wipe steps, returned by wipe; m_wipestep counts from 0 to WIPESTEPS,
	 * and m_wipe is the running full-screen wipe or WIPENONE.
	 */
	int								m_wipetime;
	int								m_wipestep;
	public int						m_wipe;

	/**
	 * Offset and size of each member in the stream, indexed by member id; a size of 0 means the
	 * member is absent.
	 */
	int[]							m_memberSize;
	int[]							m_memberOff;
	/**
	 * Record positioned on the film opcodes; it is kept apart from m_memberRec so opening other
	 * members does not move it.
	 */
	ImRecord						m_film						= null;
	/**
	 * When set, the next refresh fills the whole screen with 0 before drawing; setFrameExtent2
	 * sets it when the frame leaves margins.
	 */
	public boolean					m_blacken;
	int								m_membern;
	ImRecord						m_memberRec;
	boolean							m_eof;
	int								m_scale0					= FIXONE;
	/**
	 * Button list rebuilt on every refresh from sprites that carry labels.
	 */
	public ImButton					m_buttons					= null;
	/**
	 * Frame counter, advanced only by the wait opcodes.
	 */
	int								m_filmframe;
	/**
	 * Film-to-screen transform: m_a and m_e are the scale, m_c and m_f the origin, all with 15
	 * fraction bits, as scrollChange2 compares them with the screen size shifted left by 15.
	 */
	ImTrans							m_t;
	/**
	 * Position of the opcode that ended the current frame; filmGoFrame seeks back to it to replay
	 * that frame.
	 */
	int								m_filmwaitpos;
	/**
	 * Frames per second from FILMTEMPO and the derived milliseconds per frame, which step and
	 * refresh return as the next delay.
	 */
	int								m_filmtempo;
	int								m_filmtempoms;
	/**
	 * Stream position of the next unread member in incremental mode.
	 */
	int								m_incpos;
	/**
	 * Ticks still to wait before the film advances; step counts it down.
	 */
	int								m_filmwaitskip;
	/**
	 * Cache list, most recently used first, linked by m_lruNext; m_lruReuse is set by lruSearch to
	 * the node before the best reuse candidate, for the next lruNew.
	 */
	ImIrgb							m_lru						= null;
	ImIrgb							m_lruReuse					= null;
	/**
	 * Scratch rectangle for refreshWipe2, created once.
	 */
	ImRect							m_r2;
	/**
	 * Set by FILMSOUNDWAIT; soundWait waits for audio only when it is 255, 254 or 0.
	 */
	int								m_pausechan;
	/**
	 * Set by refresh when a sprite wipe or animation ran, so step keeps redrawing during waits.
	 */
	boolean							m_filmwaitanimate;
	/**
	 * Set once a sprite wipe in the current refresh has saved the screen into m_bufwipergb; wiping
	 * sprites after that are finished by refreshWipe2.
	 */
	boolean							m_refreshWipe2;
	/**
	 * Set when a jump label starts with '&' or '*', so the jump leaves sound playing.
	 */
	boolean							m_soundcontinue;

	/**
	 * Transitions are on by default; open must run before step or refresh, since it creates
	 * m_sprite and m_film.
	 */
	public ImIplayer(ImIsys sys) {
		m_sys = sys;
		m_t = new ImTrans();
		m_transitions = true;
	}

	/**
	 * Activates the button that ImButton.select returns for direction 0, as a click on it would.
	 */
	public void button() {
		ImButton ib = ImButton.select(m_buttons, 0);
		if (ib != null) {
			button(ib.m_label);
		}
	}

	/**
	 * Releases the stream, sprites, buffers and cache and resets playback state so open can start
	 * over; does nothing when no stream is open. m_irgb is kept but zeroed, and the static ImIrgb
	 * fill buffers are dropped as well.
	 */
	public void close() {
		if (m_in != null) {
			try {
				m_in.close();
			} catch (IOException e) {
			}
			m_in = null;
			setFrameUpdate();
			// Slot 0 is never filled, so the scan starts at 1.
			for (int i = 1; i < m_spriten; ++i) {
				if (m_sprite[i] != null) {
					if (m_sprite[i].m_button != null) {
						m_sprite[i].m_button = null;
					}
					m_sprite[i] = null;
				}
			}
			m_sprite = null;
			m_spriten = 0;
			if (ImIrgb.m_edgeflags != null) {
				ImIrgb.m_edgeflags = null;
				ImIrgb.m_edgeflagsLength = 0;
			}
			if (ImIrgb.m_fill != null) {
				ImIrgb.m_fill = null;
			}
			if (m_irgb != null) {
				int[] rgb = m_irgb.m_rgb;
				for (int i = m_irgb.m_rgbSize - 1; i >= 0; --i) {
					rgb[i] = 0;
				}
			}
			if (m_irgb0 != null) {
				m_irgb0.destroy();
				m_irgb0 = null;
			}
			if (m_bufwipergb != null) {
				m_bufwipergb.destroy();
				m_bufwipergb = null;
			}
			if (m_wipetemprgb != null) {
				m_wipetemprgb.destroy();
				m_wipetemprgb = null;
			}

			m_memberSize = null;
			m_memberOff = null;

			m_film = null;
			m_memberRec = null;
			// Evicts every cache entry; lruDelete returns false once the list is empty.
			while (lruDelete()) {
			}
			m_eof = false;
			m_filmlabel.setLength(0);

			m_seekrel = 0;
			// -1 means no pending jump, and m_blacken forces a full clear on the next refresh.
			m_filmgoframe = -1;
			m_pausestate = PAUSENONE;
			m_wipe = WIPENONE;
			m_blacken = true;
			m_zoom = 0;
			m_filmframe = 0;

		}
	}

	/**
	 * Resolves the label and jumps at once; unknown labels are ignored.
	 */
	public void filmGo(StringBuffer label) {
		Logger.log("filmGo called for label " + label);
		int frame = filmLabel(label);
		if (frame != -1) {
			this.filmGoFrame(frame);
		}
	}

	/**
	 * Positions the film so the next filmStepFrame plays the given frame: frames are executed
	 * until the counter reaches frame - 1, rewinding first if the target is earlier. At frame 10,
	 * a jump to 5 rewinds and steps until the counter is 4; a jump from 3 to 8 steps until it is 7
	 * without rewinding.
	 */
	public void filmGoFrame(int frame) {
		trace("filmGoFrame", frame);
		if (!m_soundcontinue) {
			soundStop();
		}

		// Jumping to the current frame seeks back to the wait opcode that ended it, so that wait
		// runs again on the next step.
		if (frame == m_filmframe) {
			m_film.recSeek(m_filmwaitpos);
		}

		m_filmwaitskip = 0;

		// The counter only moves forward, so an earlier frame needs a rewind first.
		if (frame < m_filmframe) {
			filmRewind();
		}
		frame--;
		while (m_filmframe < frame && filmStepFrame()) {
		}
		// Pending sprite wipes and animations are cancelled so they do not carry over into the
		// target frame.
		for (int i = m_spriten - 1; i > 0; --i) {
			ImSprite s = m_sprite[i];
			if (s != null) {
				s.m_wipe = s.m_wipe2 = WIPENONE;
			}
		}
		m_soundcontinue = false;
		m_wipe = WIPENONE;
	}

	/**
	 * Returns the frame of the first label matching the text, or -1. A leading '&' or '*' is
	 * skipped in the comparison and sets m_soundcontinue, so "*intro" looks up "intro" and keeps
	 * sound playing. Labels are compared one by one in table order.
	 */
	public final int filmLabel(StringBuffer label) {
		int n;
		if (label.length() == 0) {
			return -1;
		}
		int offset = 0;
		m_soundcontinue = false;
		switch (label.charAt(0)) {
		case '&':
		case '*':
			m_soundcontinue = true;
			offset = 1;
			break;
		}
		ImRecord symbols = recOpen(LIBFILMLABELSID);
		if (symbols == null) {
			return -1;
		}
		n = symbols.recGetU32();
		for (int i = 0; i < n; i++) {
			if (symbolrantoCompare(symbols, i, label, offset)) {
				// Entry i's frame number follows its name offset, at 8 + 8 * i.
				symbols.recSeek(8 + i * 8);
				return symbols.recGetU32();
			}
		}
		return -1;
	}

	/**
	 * Returns the frame of the next label (n > 0) or previous label (n <= 0) whose name ends in
	 * "-0", or -1 when there is none in that direction.
	 */
	public final int filmMarker(int n) {
		int markers = 0;
		int m = 0;
		int mf = 0;
		ImRecord films = recOpen(LIBFILMLABELSID);
		if (films == null) {
			return -1;
		}
		markers = films.recGetU32();
		mf = m_filmframe;
		trace("filmMarker from " + mf);
		// Finds m, the first label at or after the current frame; each entry is read as name
		// offset, then frame.
		while (m < markers) {
			films.recGetU32();
			mf = films.recGetU32();
			if (mf >= m_filmframe) {
				break;
			}
			m++;
		}
		// If that label lies beyond the current frame, m steps back to the last label before it,
		// so the search starts from the current position.
		if (mf > m_filmframe) {
			m--;
		}
		// Moves one entry per pass; entry m's name ends where entry m + 1's name starts, so its
		// last two bytes are read at e - 2. A backward search skips the first marker it meets by
		// setting n to 0 and returns the one before it.
		while (true) {
			if (n > 0) {
				if (++m >= markers) {
					return -1;
				}
			} else if (--m < 0) {
				return -1;
			}
			films.recSeek(m * 8 + 4);
			int ebeg = films.recGetU32();
			int efrm = films.recGetU32();
			int e = films.recGetU32();
			// markers are labels ending in "-0"
			films.recSeek(e - ebeg + ebeg - 2);
			if (films.recGetU8() == 45) {
				if (films.recGetU8() == 48) {
					if (n < 0) {
						n = 0;
					} else
						return efrm;
				}
			}
		}
	}

	/**
	 * Returns the film to its start: sound stops unless a jump asked to keep it, the incremental
	 * film record is reopened over member LIBFILMID (FILMRECNEXT may have moved it), and every
	 * sprite is cleared and unlinked.
	 */
	public final void filmRewind() {
		trace("filmRewind");
		if (!m_soundcontinue) {
			soundStop();
		}
		if (m_incremental) {
			m_film.recOpen(m_memberOff[LIBFILMID], m_memberSize[LIBFILMID]);
		}
		m_film.recSeek(0);
		m_filmframe = 0;
		m_filmwaitpos = 0;
		m_wipe = WIPENONE;
		this.spriteEraseAll();
	}

	/**
	 * Executes opcodes until a wait opcode ends the frame, returning true, or the record runs out,
	 * returning false. Opcodes only change sprite, sound and timing state; drawing happens later
	 * in refresh.
	 */
	public boolean filmStepFrame() {
		ImSprite s;
		ImRecord f = m_film;
		int n;
		int m;
		int y;
		int c;
		int offset = 0;
		while (!f.recEof()) {
			int op = f.recGetU8();
			switch (op) {
			default: {
				error("fop");
				break;
			}
			case FILMBUTTON: {
				// A label length of 0 clears the sprite's button; otherwise that many characters
				// are read as the label.
				int button = f.recGetu();
				int bchanged = f.recGetu();
				s = this.spriteGet(button);
				if (s.m_button == null) {
					s.m_button = new StringBuffer();
				}
				if (bchanged == 0)
					s.m_button.setLength(0);
				else
					f.recGetString(s.m_button, bchanged);
				break;
			}
			case FILMBUTTON0: {
				m = f.recGetu();
				if (m == 0)
					this.m_filmbutton0.setLength(0);
				else
					f.recGetString(this.m_filmbutton0, m);
				break;
			}
			case FILMERASE: {
				this.spriteErase(f.recGetu());
				break;
			}
			case FILMGOFRAME: {
				Logger.log("FILMGOFRAME case");
				// The jump is carried out by the next step.
				m_filmgoframe = f.recGetu();
				break;
			}
			case FILMPIC: {
				n = f.recGetu();
				int obj = f.recGetu();
				int x = f.recGets();
				y = f.recGets();
				s = this.spriteGet(n);
				s.m_x = x;
				s.m_y = y;
				if (s.m_button != null) {
					s.m_button.setLength(0);
				}
				s.m_stretch = 0;
				// Width and height are read from the picture only when the cast changes; cast 0
				// leaves the sprite without a picture.
				if (obj != s.m_id) {
					s.m_id = obj;
					if (obj != 0) {
						obj += CASTOFFSET;
						ImRecord p = this.recOpen(obj);
						s.m_width = p.recGetU16();
						s.m_height = p.recGetU16();
					}
				}
				break;
			}
			case FILMSCRIPT: {
				// Both operands are read and discarded.
				f.recGetu();
				f.recGetu();
				break;
			}
			case FILMSOUND:
			case FILMSOUNDLOOP: {
				// The channel byte is 1-based; a member of 0 is passed on unchanged.
				int sound = f.recGetU8() - 1;
				int snd = f.recGetu();
				if (snd != 0)
					snd += CASTOFFSET;
				this.soundQueue(sound, snd, op == FILMSOUNDLOOP);
				break;
			}
			case FILMTEMPO: {
				n = f.recGetu();
				// A tempo of 0 counts as 1 so the division cannot fail; 12 frames per second gives
				// 1000 / 12 = 83 ms per frame.
				if (n == 0)
					n = 1;
				m_filmtempo = n;
				m_filmtempoms = 1000 / n;
				break;
			}
			case FILMSOUNDWAIT: {
				int chan = f.recGetU8();
				m_pausestate = PAUSECUE;
				// Other channel values leave the previous m_pausechan in place.
				if (chan == 1)
					m_pausechan = 255;
				else if (chan == 2)
					m_pausechan = 254;
				break;
			}
			case FILMPAUSE: {
				// offset is local to this call, so a pause affects only a wait opcode later in the
				// same frame.
				offset = f.recGetu();
				if (offset == 0) {
					m_pausestate = PAUSEKEY;
				} else {
					// A nonzero pause is counted in frames at the current tempo: at tempo 10, a
					// pause of 3 adds 30 ticks.
					offset *= m_filmtempo;
				}
				break;
			}
			case FILMWAIT: {
				Logger.log("FILMWAIT case");
				// Records where this opcode starts, one byte back, so filmGoFrame can replay it.
				m_filmwaitpos = f.recPos() - 1;
				n = f.recGetu();
				if (n == 0)
					n = 1;
				// A wait of n frames leaves n - 1 ticks, plus any pause, for step to count down
				// before the next opcode runs.
				m_filmwaitskip = n - 1 + offset;
				m_filmframe += n;
				Logger.log("m_filmframe = " + m_filmframe);
				currentFrameLabel = m_filmframe;
				return true;
			}
			case FILMWAITFOREVER: {
				m_filmwaitpos = f.recPos() - 1;
				m_filmframe++;
				m_pausestate = PAUSEFOREVER;
				m_filmwaitskip = 0;
				return true;
			}
			case FILMWAIT1: {
				Logger.log("FILMWAIT1 case");
				m_filmwaitpos = f.recPos() - 1;
				m_filmframe++;
				m_filmwaitskip = offset;
				return true;
			}
			case FILMWIPEFULL:
				// Marks the whole frame dirty so all of it takes part in the wipe.
				if (m_transitions)
					this.setFrameUpdate();
				// fall through: carries the same wipe type and time
			case FILMWIPE: {
				c = f.recGetU8();
				// The duration in milliseconds is spread over WIPESTEPS steps, 0 meaning 250 ms;
				// 800 ms gives 50 ms per step, and anything under 16 ms rounds up to 1 ms.
				int time = m_wipetime = f.recGetu();
				if (m_transitions) {
					m_wipe = c;
					if (time == 0) {
						m_wipetime = 1000 / 4;
					}
					m_wipetime /= WIPESTEPS;
					if (m_wipetime == 0)
						m_wipetime = 1;
					m_wipestep = 0;
				}
				break;
			}
			case FILMFRAMESIZE: {
				n = f.recGetu();
				m = f.recGetu();
				// Layout is redone only when the size actually changes.
				if ((n != m_fwidth) || (m != m_fheight)) {
					m_fwidth = n;
					m_fheight = m;
					this.sizeSet(m_fwidth, m_fheight);
				}
				break;
			}
			case FILMSHAPE:
			case FILMPICSCALE: {
				n = f.recGetu();
				int obj = f.recGetu();
				int x = f.recGets();
				y = f.recGets();
				s = this.spriteGet(n);
				// Both variants set stretch so spriteTransform scales to the given width and
				// height; a shape also takes its colour and drops any bitmap fill, while a scaled
				// picture takes a crop rectangle.
				if (op == FILMSHAPE) {
					s.m_stretch = 1;
					s.m_width = f.recGetu();
					s.m_height = f.recGetu();
					s.m_backcolor = f.recGetRgb();
					s.m_bitmapfillid = 0;
				} else {
					s.m_stretch = 1;
					s.m_width = f.recGetu();
					s.m_height = f.recGetu();
					s.m_cropx = f.recGetu();
					s.m_cropy = f.recGetu();
					s.m_cropw = f.recGetu();
					s.m_croph = f.recGetu();
				}
				s.m_x = x;
				s.m_y = y;
				s.m_id = obj;
				if (s.m_button != null) {
					s.m_button.setLength(0);
				}
				break;
			}
			case FILMBACKGROUNDCOLOR: {
				c = f.recGetRgb();
				if (c != m_colorbkg) {
					m_colorbkg = c;
					this.setFrameUpdate();
				}
				break;
			}
			case FILMCOLOR: {
				s = this.spriteGet(f.recGetu());
				s.m_backcolor = f.recGetRgb();
				break;
			}
			case FILMROTATE: {
				n = f.recGetu();
				int r = f.recGets();
				s = this.spriteGet(n);
				if (s.m_rotation != r) {
					s.m_rotation = r;
				}
				break;
			}
			case FILMALPHA: {
				n = f.recGetu();
				int a = f.recGetU8();
				s = this.spriteGet(n);
				// 0xff maps to 256, the value spriteDraw restores after drawing.
				if (a == 0xff)
					a = 256;
				s.m_alpha = a;
				break;
			}
			case FILMMOVETO: {
				n = f.recGetu();
				int x = f.recGets();
				y = f.recGets();
				s = this.spriteGet(n);
				s.m_x = x;
				s.m_y = y;
				break;
			}
			case FILMSCALE: {
				n = f.recGetu();
				int nn = f.recGetu();
				int dn = f.recGetu();
				// The ratio nn / dn becomes a 15-bit fixed-point scale: 3 / 2 gives (3 << 15) / 2
				// = 49152.
				int xscale = (nn << 15) / dn;
				nn = f.recGetu();
				dn = f.recGetu();
				int yscale = (nn << 15) / dn;
				this.spriteScaleSet(n, xscale, yscale);
				break;
			}
			case FILMSCALEBOTH: {
				n = f.recGetu();
				int nn = f.recGetu();
				int dn = f.recGetu();
				int scale = (nn << 15) / dn;
				this.spriteScaleSet(n, scale, scale);
				break;
			}
			case FILMWIPEIN:
			case FILMWIPEOUT: {
				n = f.recGetu();
				int mask = f.recGetu();
				m = f.recGetu();
				// A wipe-out is stored negated; refreshWipe and refreshWipe2 then run it with its
				// steps reversed.
				if (op == FILMWIPEOUT)
					mask = -mask;
				if (m_transitions) {
					// Channel 0 means every channel, and spriteGet creates a sprite for any empty
					// one.
					if (n == 0) {
						for (int i = 1; i < m_spriten; i++) {
							this.refreshWipeSet(this.spriteGet(i), mask, m, m_filmframe);
						}
					} else {
						this.refreshWipeSet(this.spriteGet(n), mask, m, m_filmframe);
					}
				}
				break;
			}
			case FILMANIMATE: {
				n = f.recGetu();
				m = f.recGetu();
				int r = f.recGetu();
				ImSprite sprite = this.spriteGet(n);
				// The sprite then cycles through r consecutive casts, each shown for m ticks, as
				// refreshWipeAnimate advances it.
				sprite.m_wipe2 = WIPEANIMATE;
				sprite.m_wipestep2 = 0;
				sprite.m_wipestepn2 = r * m;
				sprite.m_wipewait2 = m;
				break;
			}
			case FILMBITMAPFILL:
			case FILMBITMAPFILLSCALE: {
				n = f.recGetu();
				s = this.spriteGet(n);
				m = f.recGetu();
				s.m_bitmapfillid = m;
				// The crop is reset so a plain fill uses the whole bitmap; the scaled variant
				// reads its own crop.
				s.m_cropx = 0;
				s.m_cropy = 0;
				s.m_cropw = 0;
				s.m_croph = 0;
				if (op == FILMBITMAPFILLSCALE) {
					s.m_cropx = f.recGetu();
					s.m_cropy = f.recGetu();
					s.m_cropw = f.recGetu();
					s.m_croph = f.recGetu();
				}
				break;
			}
			case FILMERASETRACKS: {
				n = f.recGetu();
				m = f.recGetu();
				// Erases m consecutive channels starting at n.
				while ((m--) != 0) {
					this.spriteErase(n);
					n++;
				}
				break;
			}
			case FILMSOUNDONCLICK:
			case FILMSOUNDONCLICK2: {
				int channel = f.recGetu();
				int sound = f.recGetu();
				// The stored value tells mouseClick what to do: a positive member id plays on
				// click, the second variant stores the id negated, and the stop opcodes below use
				// -1 and -2.
				if (sound != 0) {
					sound += CASTOFFSET;
				}
				if (op == FILMSOUNDONCLICK2) {
					sound = -sound;
				}
				s = this.spriteGet(channel);
				s.m_soundOnClick = sound;
				break;
			}
			case FILMSOUNDSTOPONCLICK: {
				int chn = f.recGetu();
				s = this.spriteGet(chn);
				s.m_soundOnClick = -1;
				break;
			}
			case FILMSOUNDSTOPONCLICK2: {
				int chn = f.recGetu();
				s = this.spriteGet(chn);
				s.m_soundOnClick = -2;
				break;
			}
			case FILMSOUNDSTOP: {
				this.soundStop();
				break;
			}
			case FILMLINK: {
				// Links channels snd to snd + cnt - 1 under channel chn.
				int chn = f.recGetu();
				int snd = f.recGetu();
				int cnt = f.recGetu();
				this.spriteLink(chn, snd, cnt);
				break;
			}
			case FILMCUEWAIT: {
				Logger.log("FILMCUEWAIT case");
				// Both operand bytes are read and discarded.
				f.recGetU8();
				f.recGetU8();
				break;
			}
			case FILMRECNEXT: {
				Logger.log("FILMRECNEXT case");
				int m1 = f.recGetu();
				trace("FILMRECNEXT", m1);
				// recOpen leaves m_memberRec on the found member, whose range the film record
				// takes over, so the film continues in that member.
				if (this.recOpen(m1) != null) {
					m_film.recOpen(m_memberRec.m_recbeg, m_memberRec.recSize());
				} else {
					trace("FILMRECNEXT not found");
				}
				break;
			}
			}
		}
		trace("filmStepFrame eof");
		return false;
	}

	/**
	 * Codes 4, 6, 2 and 8 scroll left, right, up and down by 4. Any other key releases a key or
	 * endless pause, or, in a complete stream with a default button label, requests a jump to that
	 * label. Exceptions are logged instead of reaching the caller.
	 */
	public final void keypress(int k) {
		try {
			if (k == 4) {
				this.scroll(-4, 0);
			} else if (k == 6) {
				this.scroll(4, 0);
			} else if (k == 2) {
				this.scroll(0, -4);
			} else if (k == 8) {
				this.scroll(0, 4);
			} else if (m_incremental || m_filmbutton0.length() == 0) {
				if (m_pausestate == PAUSEFOREVER || m_pausestate == PAUSEKEY) {
					m_pausestate = PAUSENONE;
				}
			} else {
				stringCopy(m_filmlabel, m_filmbutton0);
			}
		} catch (Exception err) {
			Logger.log(err);
		}
	}

	/**
	 * Returns the decoded bitmap of a picture member, from the cache when one with the same id and
	 * size is there. The record starts with 16-bit width and height, a byte unused here, and a
	 * byte whose zero value marks the bitmap as transparent; pixel data starts at 12. Returns null
	 * when no memory can be freed for it.
	 */
	public final ImIrgb loadBitmap(int id, ImRecord b) {
		ImIrgb irgb;
		b.recSeek(0);
		int W = b.recGetU16();
		int H = b.recGetU16();

		if ((irgb = this.lruSearch(id, W, H, 0)) == null) {
			b.recGetU8();
			int alpha = b.recGetU8();

			if ((irgb = this.lruNew(id, W, H, 0, alpha == 0)) == null) {
				return null;
			}
			byte[] data;
			int remaining = b.recSize();
			int start;
			// When the record spans its whole buffer, the data is decoded in place from byte 12;
			// otherwise the bytes after the header are copied out first.
			if (remaining == b.m_bn) {
				data = b.m_b;
				start = 12;
			} else {
				b.recSeek(12);
				remaining -= 12;
				data = b.recToByteArray(remaining);
				if (data == null) {
					return null;
				}
				start = 0;
			}
			// Decoding is retried after each eviction and gives up once the cache is empty.
			while (!this.m_sys.sysGetIrgb(irgb, data, start, remaining, W, H, 1)) {
				if (!this.lruDelete()) {
					return null;
				}
			}
		}
		return irgb;
	}

	/**
	 * Evicts the last, least recently used, entry; returns false when the cache is already empty.
	 */
	public boolean lruDelete() {
		ImIrgb p, q = null;
		if ((p = m_lru) == null) {
			return false;
		}
		while (p.m_lruNext != null) {
			q = p;
			p = p.m_lruNext;
		}
		p.destroy();
		if (q == null) {
			m_lru = null;
		} else {
			q.m_lruNext = null;
		}
		return true;
	}

	/**
	 * Puts a bitmap of the given size at the front of the cache. When lruSearch chose a reuse
	 * candidate, that node is unlinked and relabelled, keeping its pixel array, which is at least
	 * width * height long; otherwise a new one is allocated, evicting from the tail after each
	 * failed attempt. Returns null when nothing is left to evict.
	 */
	public ImIrgb lruNew(int id, int width, int height, int color, boolean hastrans) {
		ImIrgb p = null;
		if (m_lruReuse != null) {
			p = m_lruReuse.m_lruNext;
			m_lruReuse.m_lruNext = p.m_lruNext;
			m_lruReuse = null;
			p.m_width = width;
			p.m_height = height;

		} else {
			while (p == null) {
				try {
					p = new ImIrgb(width, height);
					if (p.m_rgb == null) {
						p = null;
					}
				} catch (OutOfMemoryError e) {
					p = null;
				}
				if (p == null) {
					if (!lruDelete())
						break;
				}
			}
			if (p == null) {
				trace("lruNew failure", width, height);
				return null;
			}
		}
		p.m_lruId = id;
		p.m_color = color;
		p.m_hastrans = hastrans;
		p.m_lruNext = m_lru;
		m_lru = p;
		return p;
	}

	/**
	 * Looks up an entry by id, size and colour and moves a hit to the front. Past the first LRUMAX
	 * entries it also picks the best reuse candidate: the entry whose pixel array exceeds w * h by
	 * least, later entries winning ties. For a 32x32 request, entries of 1200 and 1100 pixels
	 * leave the 1100 one chosen.
	 */
	public ImIrgb lruSearch(int id, int w, int h, int color) {
		ImIrgb p = m_lru;
		ImIrgb q = null;
		int size = w * h;
		int lrun = 0;
		int rgbn;
		int rgbd = Integer.MAX_VALUE;
		m_lruReuse = null;
		while (p != null) {
			if (p.m_lruId == id && p.m_width == w && p.m_height == h && p.m_color == color) {
				if (q != null) {
					q.m_lruNext = p.m_lruNext;
					p.m_lruNext = m_lru;
					m_lru = p;
				}
				return p;
			}
			if (++lrun > LRUMAX) {
				rgbn = p.m_rgbSize;
				// m_lruReuse keeps the predecessor, which exists here because at least LRUMAX
				// nodes come before.
				if ((rgbn -= size) >= 0 && rgbn <= rgbd) {
					rgbd = rgbn;
					m_lruReuse = q;
				}
			}
			q = p;
			p = p.m_lruNext;
		}
		return null;
	}

	/**
	 * Handles a click at screen coordinates. Sprites are tested from the highest channel down, so
	 * the topmost hit counts; for it, the nearest ancestor, itself included, with a button label
	 * and the nearest with a click sound are looked up. A hit with neither lets the search
	 * continue in lower channels. Returns true only when a button was activated.
	 */
	public boolean mouseClick(int x, int y) {
		ImSprite p;
		int i = m_spriten;
		int channel = 1;
		ImSprite q = null;
		while (--i > 0) {
			if ((p = m_sprite[i]) != null) {
				if (p.m_rect.rectContains(x, y)) {
					for (q = p; q != null; q = q.m_parent) {
						if ((q.m_button != null) && (q.m_button.length() != 0))
							break;
					}
					int k;
					do {
						k = p.m_soundOnClick;
						if (k != 0)
							break;
						p = p.m_parent;
					} while (p != null);
					if ((q != null) || (k != 0)) {
						boolean touch = false;
						if ((q != null) && (q.m_button.length() != 0)) {
							this.button(q.m_button);
							touch = true;
						}
						if (k != 0) {
							// Stop code -2 and second-variant ids stop with argument 1 and play on
							// channel 1; positive ids use 0 for both. A value of -12 stops, then
							// queues member 12 on channel 1.
							int stopfirst = (k < -1) ? 1 : 0;
							this.soundStop(stopfirst);
							if ((k != -1) && (k != -2)) {
								if (k < 0) {
									k = -k;
								} else {
									channel = stopfirst;
								}
								this.soundQueue(channel, k, false);
							}
						}
						return touch;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns a screen-sized buffer. The spare m_wipetemprgb is handed over when no wipe runs, its
	 * field cleared so it has one owner; otherwise a new buffer is allocated, evicting cache
	 * entries until that succeeds, or null once the cache is empty.
	 */
	public ImIrgb newScreenBuffer() {
		ImIrgb p = null;
		if (m_wipetemprgb != null && m_wipe == WIPENONE) {
			p = m_wipetemprgb;
			m_wipetemprgb = null;
			return p;
		}
		while (true) {
			try {
				p = new ImIrgb(m_width, m_height);
			} catch (OutOfMemoryError e) {
				p = null;
			}
			if (p == null || p.m_rgb == null) {
				if (this.lruDelete() == false) {
					return null;
				}
			} else
				break;
		}
		return p;
	}

	/**
	 * Reads the header and member table and opens the film member; returns false on a bad header,
	 * a missing film member or a read failure. Any previous stream is closed first.
	 */
	public boolean open(ImIstream in) {

		Logger.log("open is called");

		close();
		m_in = in; // save for getu
		try {
			// Header: 'D', then 'K' for a complete stream or 'I' for an incremental one, two
			// ignored bytes, and a key length byte.
			if (in.read() != 'D') {
				return false;
			}
			int b = in.read();
			if (b == 'K') {
				m_incremental = false;
			} else if (b == 'I') {
				m_incremental = true;
			} else {
				return false;
			}
			in.read();
			in.read();
			m_sprite = new ImSprite[m_spriten];
			int key = in.read();
			m_licensed = key != 0;
			if (m_licensed) {
				// A nonzero key byte k is followed by k + 1 bytes that are skipped: 3 skips 4
				// bytes.
				while (key >= 0) {
					in.read();
					key--;
				}
			}
			trace("licensed", m_licensed ? 1 : 0);
			m_eof = false;
			m_memberRec = new ImRecord(in);
			if (m_incremental) {
				m_membern = 100;
				m_memberSize = new int[m_membern];
				m_memberOff = new int[m_membern];
				m_incpos = in.getPos();
			} else {
				int i;
				in.read();
				// The arrays get getu() + 1 slots, and each id in the table must fall below that.
				m_membern = i = this.getu() + 1;
				if (i <= 0) {
					throw new IOException("member count");
				}
				m_memberSize = new int[m_membern];
				m_memberOff = new int[m_membern];
				int tot = 0;
				int memberid, membersz;
				// the member table ends with two zero ids
				while ((memberid = this.getu()) != 0 || (memberid = this.getu()) != 0) {
					if (memberid < 0 || memberid >= m_membern) {
						throw new IOException("member id");
					}
					in.read();
					membersz = this.getu();
					// The sum check catches int overflow of the running total.
					if (membersz < 0 || tot + membersz < 0) {
						throw new IOException("member size");
					}
					m_memberSize[memberid] = membersz;
					// Offsets are first relative to the end of the table: sizes 100 and 50 for ids
					// 1 and 2 give 0 and 100; the loop below adds the table end, so with the table
					// ending at 500 they become 500 and 600.
					m_memberOff[memberid] = tot;
					tot += membersz;
				}
				int pos = in.getPos();
				for (i = m_membern - 1; i > 0; --i) {
					m_memberOff[i] += pos;
				}
			}
			if ((m_film = this.recOpen(LIBFILMID)) == null) {
				return false;
			}
			// recOpen returned m_memberRec itself, which m_film now holds, so a fresh record is
			// made for all later recOpen calls.
			m_memberRec = new ImRecord(in); // m_film keeps the record returned by recOpen
			return true;
		} catch (IOException e) {
			this.error("open ");
			return false;
		} catch (OutOfMemoryError e) {
			this.error("open ");
			return false;
		}
	}

	/**
	 * Reads the next member header at m_incpos, records its offset and size, and moves m_incpos
	 * past its data; returns the id, or -1 with m_eof set at the end, on a zero id or on bad data.
	 * The tables grow to id + 100 when the id does not fit; ids above Integer.MAX_VALUE - 100 are
	 * refused so that sum cannot overflow.
	 */
	public final int recIncremental() {
		int memberid;
		int c;
		if (m_eof) {
			return -1;
		}
		try {
			m_in.seek(m_incpos);
			if ((memberid = this.getu()) == 0) {
				trace("recIncremental eof 0");
				m_eof = true;
				return -1;
			}
			if (memberid < 0 || memberid > Integer.MAX_VALUE - 100) {
				trace("recIncremental bad id");
				m_eof = true;
				return -1;
			}
			if (memberid >= m_membern) {
				c = memberid + 100;
				try {
					int msize[] = new int[c];
					System.arraycopy(m_memberSize, 0, msize, 0, m_membern);
					int moff[] = new int[c];
					System.arraycopy(m_memberOff, 0, moff, 0, m_membern);
					m_memberSize = msize;
					m_memberOff = moff;
					m_membern = c;
				} catch (OutOfMemoryError e) {
					trace("recIncremental out of memory");
					m_eof = true;
					return -1;
				}
			}
			{
				c = this.getu();
				int off = m_in.getPos();
				if (c < 0 || off + c < 0) {
					trace("recIncremental bad size");
					m_eof = true;
					return -1;
				}
				trace("recIncremental", memberid, c, off, 0);
				m_memberSize[memberid] = c;
				m_memberOff[memberid] = off;
				m_incpos = off + c;
			}
			return (memberid);
		} catch (IOException e) {
			trace("recIncremental eof");
			m_eof = true;
			return -1;
		}
	}

	/**
	 * Returns the shared m_memberRec positioned on member id, or null when the member is missing
	 * or id is 0. In incremental mode members are read ahead until id appears or the stream ends.
	 * Because one record is reused, a caller must be done with one member before opening another.
	 */
	public final ImRecord recOpen(int id) {
		if ((m_incremental && (id >= m_membern || this.m_memberSize[id] == 0))) {
			while (recIncremental() != id && !m_eof) {
				continue;
			}
		}

		if (id > 0 && id < m_membern) {
			int size = this.m_memberSize[id];
			if (size != 0) {
				m_memberRec.recOpen(this.m_memberOff[id], size);
				return m_memberRec;
			}
		}
		trace("recOpen not found");
		return null;
	}

	/**
	 * Returns the member's bytes, or null when it is missing.
	 */
	public byte[] recToByteArray(int id) {
		ImRecord m = this.recOpen(id);
		if (m != null) {
			return m.recToByteArray(m_memberSize[id]);
		} else {
			return null;
		}
	}

	/**
	 * Redraws the dirty area clipped to the given rectangle and returns the delay before the next
	 * tick. Layouts are refreshed first, which grows m_rect by every changed sprite's old and new
	 * area and rebuilds the buttons. Sprites are drawn in channel order, so higher channels end on
	 * top; while a full-screen wipe is pending drawing goes to m_irgb0, and wipe, run when wipes
	 * is true, brings it to the screen step by step.
	 */
	public final int refresh(int x0, int y0, int x1, int y1, boolean wipes) {
		ImButton.free(m_buttons);
		for (int i = 1; i < m_spriten; i++) {
			ImSprite sprite;
			if (((sprite = m_sprite[i]) != null) && (sprite.m_parent == null)) {
				this.spriteTransform(sprite, this.m_t);
			}
		}
		m_rect.rectClip(x0, y0, x1, y1);
		if (!m_rect.rectEmpty()) {
			// With a wipe pending, the cleared screen is shown at once so the wipe starts from it.
			if (m_blacken) {
				m_irgb.rectFillNoClip(0, 0, m_width, m_height, 0);
				if (m_wipe != WIPENONE) {
					m_blacken = false;
					m_sys.sysRedraw(0, 0, m_width, m_height);
				}
			}
			ImIrgb irgb = m_irgb;
			x0 = m_rect.m_x0;
			y0 = m_rect.m_y0;
			// x1 and y1 now hold width and height, as rgbCopy and rectFillNoClip take them.
			x1 = m_rect.m_x1 - x0;
			y1 = m_rect.m_y1 - y0;
			if (m_wipe != WIPENONE) {
				if (m_irgb0 == null) {
					m_irgb0 = this.newScreenBuffer();
				}
				if (m_irgb0 == null) {
					m_wipe = WIPENONE;
				} else {
					// The new frame starts as a copy of the screen, so areas no sprite covers stay
					// unchanged.
					this.rgbCopy(m_irgb.m_rgb, m_irgb0.m_rgb, x0, y0, x1, y1);
					irgb = m_irgb0;
				}
			}
			m_filmwaitanimate = m_refreshWipe2 = false;
			boolean nobg = true;
			for (int i = 1; i < m_spriten; i++) {
				ImSprite sprite;
				// rectIntersect also sets irgb's clip to the overlap of the dirty area and the
				// sprite.
				if ((sprite = m_sprite[i]) != null && !sprite.m_rect.rectEmpty() && sprite.m_id != 0
						&& irgb.rectIntersect(m_rect, sprite.m_rect)) {
					ImRecord p;
					if ((p = this.recOpen(sprite.m_id + CASTOFFSET)) == null) {
						continue;
					}
					// The background is cleared once, before the first drawable sprite, unless
					// that picture's byte 5 is nonzero and it covers the whole dirty area.
					if (nobg) {
						nobg = false;
						boolean clear = !(p.recGetU8(5) != 0 && irgb.rectEquals(m_rect));
						if (clear) {
							irgb.rectFillNoClip(x0, y0, x1, y1, m_colorbkg);
						}
						// a filled rectangle in the background colour adds nothing to the cleared area
						if (clear && p.recGetU8(4) == PICTYPESHAPERECTFILLED && sprite.m_backcolor == m_colorbkg) {
							continue;
						}
					}
					int wipe = sprite.m_wipe;
					if (wipe != 0) {
						// A sprite whose wipe leaves nothing visible is skipped this frame.
						if (!refreshWipe(irgb, sprite)) {
							continue;
						}
						m_filmwaitanimate = true;
					}
					if (sprite.m_wipe2 != 0) {
						this.refreshWipeAnimate(irgb, sprite);
					}
					this.spriteDraw(irgb, sprite, p);
					if (wipe != 0) {
						if (m_refreshWipe2) {
							this.refreshWipe2(irgb, sprite);
						} else {
							// Undoes the shift refreshWipe applied for a cover wipe, so the sprite
							// keeps its real place for the next layout.
							int tx = this.m_tx;
							int ty = this.m_ty;
							if (tx != 0 || ty != 0) {
								sprite.m_rect.m_x0 -= tx;
								sprite.m_rect.m_y0 -= ty;
								sprite.m_rect.m_x1 -= tx;
								sprite.m_rect.m_y1 -= ty;
								ImTrans t = sprite.m_t;
								t.m_c -= tx << 15;
								t.m_f -= ty << 15;
							}
						}
					}
				}
			}
			// No sprite drew, so the area only needs the background.
			if (nobg) {
				irgb.rectFillNoClip(x0, y0, x1, y1, m_colorbkg);
			}
			// Buttons are drawn only at the fitted zoom level.
			if (m_buttons != null && m_zoom == ZOOMIN) {
				ImButton.draw(m_buttons, irgb, m_rect);
			}
			if (wipes) {
				if (m_wipe != WIPENONE) {
					return wipe();
				}
				// Without a wipe, the dirty area is shown and then cleared.
				m_rect.rectSet(0, 0, 0, 0);
				if (m_blacken) {
					m_blacken = false;
					m_sys.sysRedraw(0, 0, m_width, m_height);
				} else {
					m_sys.sysRedraw(x0, y0, x1, y1);
				}
			}
		}
		return m_filmtempoms;
	}

	/**
	 * Redraws whatever is dirty inside the frame and shows it.
	 */
	public int refreshFrame() {
		return refresh(m_frame.m_x0, m_frame.m_y0, m_frame.m_x1, m_frame.m_y1, true);
	}

	/**
	 * Applies a pattern wipe at step of n to dst within x0..x1, y0..y1: pixels the pattern still
	 * assigns to src are copied from it, and the rest of dst stays as it is. Shapes are measured
	 * from cx, cy with distances scaled so half the width or height equals FIXONE. width and
	 * height are raised to 2 so the halving below is never zero.
	 */
	public void refreshWipe3(int wipe, int step, int n, ImIrgb src, ImIrgb dst, int x0, int y0, int x1, int y1,
			int cx, int cy, int width, int height) {
		int k;
		int wheel = 0;
		int[] wipertab = m_wipeseq;
		final int[] dstrgb = dst.m_rgb;
		final int dstw = dst.m_width;
		final int[] srcrgb = src != null ? src.m_rgb : null;
		if (width < 2) {
			width = 2;
		}
		if (height < 2) {
			height = 2;
		}
		int cxinc = FIXONE / (width >> 1);
		int cyinc = FIXONE / (height >> 1);
		// scale is the progress as a fixed-point fraction and scalei the same in sixteenths: step
		// 4 of 16 gives scalei 4.
		int scale = step * FIXONE / n;
		int scalei = step * 16 / n;
		switch (wipe) {
		// The edges-in wipes clip dst to a band around the centre that narrows as step grows, and
		// draw src into it.
		case WIPEEDGESINHORIZONTAL: {
			int d = (n - step) * width / n / 2;
			if (dst.rectIntersect(dst, cx - d, y0, cx + d, y1)) {
				dst.rgbDraw(src, 0, 0);
			}
			break;
		}
		case WIPEEDGESINVERTICAL: {
			int d = (n - step) * height / n / 2;
			dst.rectSet(x0, cy - d, x1, cy + d);
			dst.rgbDraw(src, 0, 0);
			break;
		}
		case WIPEEDGESINSQUARE: {
			int dx = width * (n - step) / n / 2;
			int dy = height * (n - step) / n / 2;
			if (dst.rectIntersect(dst, cx - dx, cy - dy, cx + dx, cy + dy)) {
				dst.rgbDraw(src, 0, 0);
			}
			break;
		}
		case WIPEPIXELSFAST:
		case WIPEBLOCKS:
		case WIPEPIXELS: {
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				// Each pixel takes one of 16 slots from its place in a 4x4 tile and keeps src
				// while scalei is at most that slot's table value; at scalei 4, the 12 slots
				// holding 4 to 15 still show src.
				int row = (y & 3) << 2;
				for (int x = x0; x < x1; x++) {
					if (scalei <= m_wiperan[(x & 3) + row]) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPERANDOMROWS:
			wipertab = m_wiperan;
			// fall through
		case WIPEVENETIANBLINDS:
			for (int y = y0; y < y1; y++) {
				// Rows take their slot from y & 15; with m_wipeseq each 16-row band changes from
				// its top row down, with m_wiperan in scattered order.
				if (scalei <= wipertab[y & 0x0f]) {
					k = y * dstw + x0;
					for (int x = x0; x < x1; x++) {
						dstrgb[k] = srcrgb[k];
						k++;
					}
				}
			}
			break;
		case WIPERANDOMCOLUMNS:
			wipertab = m_wiperan;
			// fall through
		case WIPEVERTICALBLINDS:
			for (int x = x0; x < x1; x++) {
				// The column version of the rows case.
				if (scalei <= wipertab[x & 0x0f]) {
					k = y0 * dstw + x;
					for (int y = y0; y < y1; y++) {
						dstrgb[k] = srcrgb[k];
						k += dstw;
					}
				}
			}
			break;
		case WIPECIRCLEIN: {
			// Pixels within a circle of radius s keep src; r is 2 s squared, which at step 0
			// equals the value at a corner, where dx and dy are both FIXONE, so the whole area
			// keeps src.
			int s = FIXONE - scale;
			int r = fixMul(s, s) * 2;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				int dy2 = fixMul(dy, dy);
				for (int x = x0; x < x1; x++) {
					int dx = (x - cx) * cxinc;
					if (fixMul(dx, dx) + dy2 <= r) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPECIRCLEOUT: {
			// The reverse of circle-in: pixels outside a circle growing from the centre keep src.
			int r = fixMul(scale, scale) * 2;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				int dy2 = fixMul(dy, dy);
				for (int x = x0; x < x1; x++) {
					int dx = (x - cx) * cxinc;
					if (fixMul(dx, dx) + dy2 > r) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPEDIAMONDIN: {
			// The same idea with |dx| + |dy|, which equals 2 * FIXONE at a corner, so the diamond
			// starts out covering everything.
			int r = (FIXONE - scale) * 2;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				if (dy < 0) {
					dy = -dy;
				}
				for (int x = x0; x < x1; x++) {
					int dx = (x - cx) * cxinc;
					if ((dx < 0 ? dy - dx : dx + dy) < r) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPEDIAMONDOUT: {
			int r = scale * 2;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				if (dy < 0) {
					dy = -dy;
				}
				for (int x = x0; x < x1; x++) {
					int dx = (x - cx) * cxinc;
					if ((dx < 0 ? dy - dx : dx + dy) >= r) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPEPLUSIN:
			// Plus-in runs plus-out backwards, with inside and outside swapping roles below.
			step = n - step;
			// fall through
		case WIPEPLUSOUT: {
			int hw = width * step / n / 2;
			int hh = height * step / n / 2;
			int left = cx - hw;
			int right = cx + hw;
			int top = cy - hh;
			int bottom = cy + hh;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				// A pixel lies outside the plus when it is outside both the horizontal band
				// top..bottom and the vertical band left..right; hw and hh grow with step.
				boolean inside = y >= top && y < bottom;
				for (int x = x0; x < x1; x++) {
					if (!inside && (x < left || x >= right)) {
						if (wipe == WIPEPLUSOUT) {
							dstrgb[k + x] = srcrgb[k + x];
						}
					} else if (wipe == WIPEPLUSIN) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPEWEDGE: {
			// theta rises from -pi at step 0 toward 0; pixels whose angle lies in [theta, -theta)
			// keep src, so a wedge symmetric about angle 0 closes as the wipe proceeds.
			int theta = fixMul(scale, FIXEDPI) - FIXEDPI;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				for (int x = x0; x < x1; x++) {
					int angle = refreshWipeAtan2(-((x - cx) * cxinc), dy);
					if (angle >= theta && angle < -theta) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
			break;
		}
		case WIPEWHEEL1:
			wheel = 65536;
			break;
		case WIPEWHEEL2:
			wheel = 32768;
			break;
		case WIPEWHEEL3:
			wheel = 21845;
			break;
		case WIPEWHEEL4:
			wheel = 16384;
			break;
		case WIPEWHEEL8:
			wheel = 8192;
			break;
		default:
			break;
		}
		// Each angle is folded into one spoke by subtracting sector until it is at most sector -
		// pi; pixels at or past theta, which rises from -pi with the step, keep src.
		if (wheel != 0) {
			// each spoke covers wheel * pi radians
			int sector = fixMul(wheel, FIXEDPI);
			int theta = fixMul(scale, sector) - FIXEDPI;
			k = y0 * dstw;
			for (int y = y0; y < y1; y++) {
				int dy = (y - cy) * cyinc;
				for (int x = x0; x < x1; x++) {
					int angle;
					for (angle = refreshWipeAtan2(-((x - cx) * cxinc), dy); angle > sector - FIXEDPI; angle -= sector) {
					}
					if (angle >= theta) {
						dstrgb[k + x] = srcrgb[k + x];
					}
				}
				k += dstw;
			}
		}
	}

	/**
	 * Advances a cast animation: m_id moves on by one every m_wipewait2 ticks and is moved back
	 * after m_wipestepn2 ticks. With 3 ticks per cast and 4 casts from cast c, the id reaches c +
	 * 3 after 9 ticks, and on tick 12 becomes c + 3 - 4 + 1 = c again.
	 */
	public void refreshWipeAnimate(ImIrgb r, ImSprite s) {
		int step = s.m_wipestep2 + 1;
		if (step == s.m_wipestepn2) {
			s.m_id -= (s.m_wipestepn2 / s.m_wipewait2);
			step = 0;
		}
		s.m_wipestep2 = step;
		if ((step % s.m_wipewait2) == 0) {
			s.m_id++;
		}
		m_filmwaitanimate = true;
	}

	/**
	 * Stores the screen size, refits the frame when it changed, and returns the frame width in
	 * pixels.
	 */
	public final int screenSize(int w, int h) {
		trace("screenSize", w, h);
		if (w != m_swidth || h != m_sheight) {
			m_swidth = w;
			m_sheight = h;
			this.sizeSet(m_swidth, m_sheight);
		}
		return m_frame.m_x1 - m_frame.m_x0;
	}

	/**
	 * At zoom level 0 the move goes to the button selection, and the frame is marked dirty when a
	 * button was found; otherwise the opposite move, scaled by the current transform, is added to
	 * the scroll request for step to apply.
	 */
	public final void scroll(int dx, int dy) {
		if (m_zoom == ZOOMIN) {
			ImRect r = ImButton.select(m_buttons, dx + dy);
			if (r != null) {
				this.setFrameUpdate();
			}
		} else {
			m_scrollx += (-dx * m_t.m_a) >> 12;
			m_scrolly += (-dy * m_t.m_e) >> 12;
		}
	}

	/**
	 * Moves the selection to the next button and returns its rectangle as x0, y0, x1, y1, or four
	 * zeros when there is none.
	 */
	public int[] selectNextButton() {
		ImRect r = ImButton.select(m_buttons, +1);
		this.setFrameUpdate();
		if (r != null) {
			return new int[] { r.m_x0, r.m_y0, r.m_x1, r.m_y1 };
		} else {
			return new int[] { 0, 0, 0, 0 };
		}
	}

	/**
	 * Same as selectNextButton, moving backwards.
	 */
	public int[] selectPreviousButton() {
		ImRect r = ImButton.select(m_buttons, -1);
		this.setFrameUpdate();
		if (r != null) {
			return new int[] { r.m_x0, r.m_y0, r.m_x1, r.m_y1 };
		} else {
			return new int[] { 0, 0, 0, 0 };
		}
	}

	// *********** private ************

	// reads an unsigned number stored 7 bits per byte, high bit set while more bytes follow
	private final int getu() throws IOException {
		// Bytes 0x81 0x05 give (1 << 7) | 5 = 133; reaching the end of the stream throws.
		int n = 0;
		int b;
		do {
			b = m_in.read();
			if (b == -1) {
				throw new IOException("eof");
			}
			n = n << 7 | b & 0x7f;
		} while ((b & 0x80) != 0);
		return n;
	}

	/**
	 * Scales a film distance to pixels with the horizontal scale: 100 with m_a = 16384 gives 50.
	 */
	private final int scale(int val) {
		if (val != 0) {
			val *= m_t.m_a;
			val >>= 15;
		}
		return val;
	}

	/**
	 * Copies a width by height block between two screen-sized buffers at the same position; x1 and
	 * y1 are width and height. A full-width block is contiguous, so it goes in one copy.
	 */
	private void rgbCopy(int[] rgbsrc, int[] rgbdst, int x0, int y0, int x1, int y1) {
		int src = y0 * m_width + x0;
		if (x1 != m_width) {
			while ((y1--) > 0) {
				System.arraycopy(rgbsrc, src, rgbdst, src, x1);
				src += m_width;
			}
		} else {
			System.arraycopy(rgbsrc, src, rgbdst, src, y1 * m_width);
		}
	}

	/**
	 * Applies a scroll of dx, dy pixels. When the caller is not about to redraw (ok false) and the
	 * move is along one axis, the screen is shifted in place and only the uncovered strip is
	 * redrawn; the result then stays false so step skips a full refresh. Also returns false when
	 * the origin did not move or no buffer could be had.
	 */
	private final boolean scrollChange(int dx, int dy, boolean ok) {
		m_scrollx = m_scrolly = 0;
		int c0 = m_t.m_c;
		int f0 = m_t.m_f;
		if (!scrollChange2(c0 + (dx << 15), f0 + (dy << 15))) {
			return false;
		}
		// The move in whole pixels after clamping, which may differ from the request.
		dx = (m_t.m_c >> 15) - (c0 >> 15);
		dy = (m_t.m_f >> 15) - (f0 >> 15);
		boolean result = true;
		if (!ok && (dx == 0 || dy == 0)) {
			int w = m_width;
			int h = m_height;
			if (m_irgb0 == null) {
				m_irgb0 = newScreenBuffer();
				if (m_irgb0 == null) {
					return false;
				}
			}
			this.rgbCopy(m_irgb.m_rgb, m_irgb0.m_rgb, 0, 0, w, h);
			// Clips the screen to the part still holding valid pixels after the shift; if none
			// remains, true makes step redraw everything.
			m_irgb.rectSet(dx, dy, w + dx, h + dy);
			m_irgb.rectClip(0, 0, w, h);
			if (m_irgb.rectEmpty()) {
				return true;
			}
			m_irgb.rgbDraw(m_irgb0, dx, dy);
			ImRect r = m_rect;
			// only the strip uncovered by the shift is redrawn
			if (dx < 0) {
				r.rectSet(w + dx, 0, w, h);
			} else if (dx > 0) {
				r.rectSet(0, 0, dx, h);
			} else if (dy < 0) {
				r.rectSet(0, h + dy, w, h);
			} else if (dy > 0) {
				r.rectSet(0, 0, w, dy);
			}
			this.refresh(r.m_x0, r.m_y0, r.m_x1, r.m_y1, false);
			m_sys.sysRedraw(0, 0, w, h);
			r.rectSet(0, 0, 0, 0);
			result = ok;
		}
		return result;
	}

	/**
	 * Clamps the proposed origin and applies it, returning false when it did not change. An edge
	 * that would leave a gap is pulled back: with a 320-pixel screen and a 480-pixel frame, an
	 * origin of -200 would end at 280, so it becomes 320 - 480 = -160. A frame that fits on an
	 * axis is centred on it.
	 */
	private final boolean scrollChange2(int cx, int fy) {
		int w = m_fwidth * m_t.m_a;
		int h = m_fheight * m_t.m_e;
		int x = m_width << 15;
		int y = m_height << 15;
		if (cx + w < x && cx < 0) {
			cx = (x - ((cx + w) - cx));
		} else if (cx > 0 && cx + w >= x) {
			cx = 0;
		}
		if (fy + h < y && fy < 0) {
			fy = y - ((fy + h) - fy);
		} else if (fy > 0 && fy + h >= y) {
			fy = 0;
		}
		if (cx >= 0 && cx + w <= x) {
			cx = (x - w) >> 1;
		}
		if (fy >= 0 && fy + h <= y) {
			fy = (y - h) >> 1;
		}
		if (cx == m_t.m_c && fy == m_t.m_f) {
			return false;
		}
		m_t.m_c = cx;
		m_t.m_f = fy;
		this.setFrameExtent2(cx >> 15, fy >> 15, (cx + w) >> 15, (fy + h) >> 15);
		return true;
	}

	/**
	 * Centres the scaled frame on the screen and marks all of it dirty.
	 */
	private final void setFrameExtent() {
		int w = (m_fwidth * m_t.m_a) >> 15;
		int h = (m_fheight * m_t.m_e) >> 15;
		int x = (m_width - w) >> 1;
		int y = (m_height - h) >> 1;
		m_t.m_c = x << 15;
		m_t.m_f = y << 15;
		this.setFrameExtent2(x, y, x + w, y + h);
		this.setFrameUpdate();
	}

	/**
	 * A frame that does not fill the screen sets m_blacken so the margins get cleared; an earlier
	 * request is kept.
	 */
	private final void setFrameExtent2(int x0, int y0, int x1, int y1) {
		m_frame.rectSet(x0, y0, x1, y1);
		m_frame.rectClip(0, 0, m_width, m_height);
		m_blacken |= ((m_frame.m_x1 - m_frame.m_x0) != m_width || (m_frame.m_y1 - m_frame.m_y0) != m_height ? true
				: false);
	}

	/**
	 * Name under which the sound is handed to the audio system, built from the two numbers.
	 */
	private final String getSoundFileName(int channel, int n) {
		return String.format("sound_pcm_%1$d_%2$d.wav", channel, n);
	}

	/**
	 * Wraps a sound member as a WAV file in memory: a 44-byte RIFF header followed by sample data.
	 * The member starts with a byte used as the fmt chunk size and a sample count; the data size
	 * field is two bytes per sample. A missing member gives an empty array, and any part of the
	 * data not read stays zero.
	 */
	private final byte[] getSoundFilePCM(int id) {
		ImRecord stream = recOpen(id);
		if (stream == null) {
			return new byte[0];
		}
		int fmtChunkSize = stream.recGetU8();
		int samples = stream.recGetu();
		int data_offset = stream.recPos();
		int data_size = stream.recSize() - data_offset;

		byte[] wav_header = new byte[44 + data_size];

		wav_header[0] = 'R';
		wav_header[1] = 'I';
		wav_header[2] = 'F';
		wav_header[3] = 'F';

		// The RIFF size counts everything after its first 8 bytes; multi-byte fields are
		// little-endian.
		int length_data = 44 + data_size - 8;
		wav_header[4] = (byte) (length_data & 0xff);
		wav_header[5] = (byte) ((length_data >> 8) & 0xff);
		wav_header[6] = (byte) ((length_data >> 16) & 0xff);
		wav_header[7] = (byte) ((length_data >> 24) & 0xff);

		wav_header[8] = 'W';
		wav_header[9] = 'A';
		wav_header[10] = 'V';
		wav_header[11] = 'E';

		wav_header[12] = 'f';
		wav_header[13] = 'm';
		wav_header[14] = 't';
		wav_header[15] = ' ';

		wav_header[16] = (byte) (fmtChunkSize & 0xff); // Subchunk1Size
		wav_header[17] = 0x00;
		wav_header[18] = 0x00;
		wav_header[19] = 0x00;
		wav_header[20] = 0x01; // PCM
		wav_header[21] = 0x00; // PCM
		wav_header[22] = 0x01; // Mono
		wav_header[23] = 0x00;
		wav_header[24] = 0x40;
		wav_header[25] = 0x1f;
		wav_header[26] = 0x00;
		wav_header[27] = 0x00;
		wav_header[28] = (byte) 0x80;
		wav_header[29] = 0x3e;
		wav_header[30] = 0x00;
		wav_header[31] = 0x00;
		wav_header[32] = 0x02;
		wav_header[33] = 0x00;
		wav_header[34] = 0x10;
		wav_header[35] = 0x00;
		wav_header[36] = 'd';
		wav_header[37] = 'a';
		wav_header[38] = 't';
		wav_header[39] = 'a';
		int sample_bytes = samples * 2;
		wav_header[40] = (byte) (sample_bytes & 0xff);
		wav_header[41] = (byte) ((sample_bytes >> 8) & 0xff);
		wav_header[42] = (byte) ((sample_bytes >> 16) & 0xff);
		wav_header[43] = (byte) ((sample_bytes >> 24) & 0xff);

		stream.recSeek(data_offset);
		try {
			stream.read(wav_header, 44, sample_bytes);
		} catch (Exception e) {

		}

		return wav_header;
	}

	/**
	 * Plays the member through the audio system unless audio is already busy, in which case the
	 * request is dropped; a missing member gives no sound.
	 */
	private final void soundQueue(int channel, int id, boolean loop) {
		if (!m_sys.sysAudioBusy()) {
			byte[] pcm = getSoundFilePCM(id);
			int length = pcm.length;
			if (length > 0) {
				String name = getSoundFileName(id, length);
				m_sys.sysAudioNew(name, length, pcm);
			}
		}
	}

	private final void soundStop() {
		soundStop(0);
	}

	private final void soundStop(int channel) {
		m_sys.sysAudioStop();
	}

	/**
	 * Ends a sound-cue pause once audio has stopped when m_pausechan is 255, 254 or 0; for any
	 * other channel the pause ends at once.
	 */
	private final void soundWait() {
		boolean done;
		if (m_pausechan == 255 || m_pausechan == 254 || m_pausechan == 0) {
			done = !m_sys.sysAudioBusy();
		} else {
			done = true;
		}
		if (done) {
			m_pausestate = PAUSENONE;
		}
	}

	/**
	 * Draws one sprite's picture or shape into irgb at its laid-out rectangle, with the sprite's
	 * alpha set on irgb while drawing and 256 restored afterwards. A bitmap fill sets the shared
	 * ImIrgb.m_t so positions in the sprite's area map, cropped and scaled, onto the fill bitmap.
	 */
	private final void spriteDraw(ImIrgb irgb, ImSprite sprite, ImRecord record) {
		ImTrans t = sprite.m_t;
		int alpha = t.m_alpha;
		if (alpha == 0) {
			trace("alpha == 0");
			return;
		}
		irgb.m_alpha = alpha;
		ImRect r = sprite.m_rect;
		int x = r.m_x0;
		int y = r.m_y0;
		int w = r.m_x1 - x;
		int h = r.m_y1 - y;
		int color = sprite.m_backcolor;
		int id = sprite.m_id + CASTOFFSET;
		int cropx = sprite.m_cropx;
		int cropy = sprite.m_cropy;
		int cropw = sprite.m_cropw;
		int croph = sprite.m_croph;
		ImIrgb fill = null;
		ImRecord p;
		if (sprite.m_bitmapfillid != 0) {
			ImRecord b = recOpen(sprite.m_bitmapfillid);
			if (b != null) {
				fill = loadBitmap(sprite.m_bitmapfillid, b);
				if (fill != null) {
					int fw = fill.m_width;
					int fh = fill.m_height;
					// Crop offsets and size are in film units and are scaled to pixels; a zero
					// crop width means the whole bitmap, and the + 1 keeps the divisors nonzero.
					cropx = scale(cropx);
					cropy = scale(cropy);
					if (cropw == 0) {
						cropw = fw;
						croph = fh;
					}
					ImTrans ft = ImIrgb.m_t;
					if (ft == null) {
						ft = new ImTrans();
						ImIrgb.m_t = ft;
					}
					ft.tIdentity();
					cropw = scale(cropw) + 1;
					croph = scale(croph) + 1;
					ft.tScale((fw << 15) / cropw, (fh << 15) / croph);
					ft.tTranslatei(-(x + cropx), -(y + cropy));
					t = sprite.m_t;
				}
			}
			// the fill bitmap was read through the shared member record
			p = recOpen(id);
		} else {
			p = record;
		}
		int type = p.recGetU8(4);
		if (type == PICTYPEGIF || type == PICTYPEJPEG) {
			ImIrgb bitmap = loadBitmap(id, p);
			if (bitmap != null) {
				// With stretch on, crop values are fractions in 1024ths: a width of 100 with cropw
				// 2048 draws 200 pixels wide, and x moves left by cropx * w / 1024.
				if (sprite.m_stretch != 0) {
					if (cropw != 0) {
						x -= cropx * w >> 10;
						w = w * cropw >> 10;
					}
					if (croph != 0) {
						y -= cropy * h >> 10;
						h = h * croph >> 10;
					}
				}
				irgb.rgbDraw(bitmap, x, y, w, h);
			} else {
				// A bitmap that cannot be loaded leaves a box in the background colour.
				irgb.rectFill(x, y, w, h, m_colorbkg);
			}
		} else if (type == PICTYPESHAPEPOLYREL) {
			irgb.polyDraw(p, x, y, w, h, color, false, 0, true, t, fill, null);
		} else if (type == PICTYPESHAPEPOLYFILLEDREL) {
			// small unrotated shapes are cached
			if (w < 64 && h < 64 && fill == null && !t.tRotated()) {
				ImIrgb cached = lruSearch(id, w, h, color);
				if (cached != null) {
					irgb.rgbDraw(cached, x, y);
				} else {
					int[] rgb = null;
					// A cache entry is filled only when the shape is wholly visible, so its cached
					// pixels are complete; polyDraw receives that entry's pixel array along with
					// the screen.
					if (w == irgb.m_x1 - irgb.m_x0 && h == irgb.m_y1 - irgb.m_y0) {
						rgb = lruNew(id, w, h, color, true).m_rgb;
					}
					irgb.polyDraw(p, x, y, w, h, color, true, 0, true, t, fill, rgb);
				}
			} else {
				irgb.polyDraw(p, x, y, w, h, color, true, 0, true, t, fill, null);
			}
		} else {
			switch (type) {
			case PICTYPESHAPELINE:
				p.recSeek(8);
				// A zero 16-bit value at offset 8 draws top-left to bottom-right, anything else
				// bottom-left to top-right.
				if (p.recGetS16() == 0) {
					irgb.lineDraw(x, y, w + x - 1, h + y - 1, color);
				} else {
					irgb.lineDraw(x, h + y - 1, w + x - 1, y, color);
				}
				break;
			case PICTYPESHAPEOVAL:
				irgb.oval(x, y, w, h, color, false, fill);
				break;
			case PICTYPESHAPEOVALFILLED:
				irgb.oval(x, y, w, h, color, true, fill);
				break;
			case PICTYPESHAPERECT:
				irgb.rectDraw(x, y, w, h, color);
				break;
			case PICTYPESHAPERECTFILLED:
				irgb.rectFill(x, y, w, h, color, fill);
				break;
			case PICTYPESHAPEROUNDRECT:
				irgb.rectDraw(x, y, w, h, color);
				break;
			case PICTYPESHAPEROUNDRECTFILLED:
				irgb.rectFill(x, y, w, h, color, fill);
				break;
			case PICTYPESHAPEPOLY:
				irgb.polyDraw(p, x, y, w, h, color, false, 0, false, t, fill, null);
				break;
			case PICTYPESHAPEPOLYFILLED:
				// a short polygon of axis-aligned edges is drawn as a rectangle
				if (p.recSize() <= 28 && !t.tRotated()) {
					// Points start at offset 12; edges are counted while consecutive points share
					// an x or a y, and exactly four such edges make a box, filled one pixel inside
					// its outline.
					p.recSeek(12);
					int px = p.recGets();
					int py = p.recGets();
					int edges = 0;
					while (!p.recEof()) {
						int nx = p.recGets();
						int ny = p.recGets();
						if (nx != px && ny != py) {
							break;
						}
						edges++;
						px = nx;
						py = ny;
					}
					if (edges == 4) {
						irgb.rectFill(x + 1, y + 1, w - 2, h - 2, color, fill);
						break;
					}
				}
				irgb.polyDraw(p, x, y, w, h, color, true, 0, false, t, fill, null);
				break;
			case PICTYPESHAPETHICK:
				irgb.polyDraw(p, x, y, w, h, color, false, 1, false, t, fill, null);
				break;
			default:
				break;
			}
		}
		irgb.m_alpha = 256;
	}

	/**
	 * Returns the sprite on channel n, creating it if needed; the array grows to n + 50 so nearby
	 * channels fit too. m_sprite must already exist, which open ensures.
	 */
	public final ImSprite spriteGet(int n) {
		ImSprite p;
		if (n >= m_spriten) {
			int spriten;
			spriten = n + 50;
			ImSprite sprite[] = new ImSprite[spriten];
			System.arraycopy(m_sprite, 0, sprite, 0, m_spriten);
			m_sprite = sprite;
			m_spriten = spriten;
		}
		if ((p = m_sprite[n]) == null) {
			m_sprite[n] = p = new ImSprite();
			p.m_spriten = n;
		}
		return p;
	}

	/**
	 * Makes the sprites on channels snd to snd + cnt - 1 children of channel chn, in front of its
	 * existing children; empty channels are skipped. Linking 5, 6 and 7 leaves the list as 7, 6, 5
	 * followed by the old children.
	 */
	public void spriteLink(int chn, int snd, int cnt) {
		ImSprite p, pchd;
		p = this.spriteGet(chn);
		pchd = p.m_child;

		while (cnt-- != 0) {
			ImSprite q = null;
			if ((q = m_sprite[snd]) != null) {
				q.m_sibling = pchd;
				q.m_parent = p;
				pchd = q;
			}
			snd++;
		}
		p.m_child = pchd;
	}

	/**
	 * Starts a sprite wipe on s and, recursively, all its descendants with the same settings.
	 */
	private final void refreshWipeSet(ImSprite s, int wipe, int steps, int time) {
		s.m_wipe = wipe;
		s.m_wipestep = 0;
		s.m_wipestepn = steps;
		s.m_wipewait = time;
		for (ImSprite c = s.m_child; c != null; c = c.m_sibling) {
			this.refreshWipeSet(c, wipe, steps, time);
		}

	}

	public final void setFrameUpdate() {
		m_rect.rectSet(m_frame);
	}

	/**
	 * Sizes the screen buffer and fits the frame. Once both sizes are known, the scale is the
	 * smaller ratio so the whole frame fits: a 320x240 screen and 640x400 frame give 16384 and
	 * 19660, so 16384 is used, zoom returns to level 0 and the buffer takes the screen size.
	 * Without a frame size the request is only capped to the screen. A real size change drops
	 * every screen buffer and ends any wipe.
	 */
	public final void sizeSet(int w, int h) {
		if (m_swidth != 0) {
			if (m_fwidth != 0) {
				h = m_sheight;
				int scalex = (m_swidth << 15) / m_fwidth;
				int scaley = (h << 15) / m_fheight;
				scalex = (scalex > scaley) ? scaley : scalex;
				m_zoom = ZOOMIN;
				m_t.tIdentity();
				m_t.tScale(scalex, scalex);
				m_scale0 = scalex;
				w = m_swidth;
			} else {
				if (w > m_swidth) {
					w = m_swidth;
				}
				if (h > m_sheight) {
					h = m_sheight;
				}
			}
		}
		if (w != m_width || h != m_height) {
			if (m_fwidth != 0) {
				trace("sizeSet", w, h);
				m_wipe = WIPENONE;
				m_width = w;
				m_height = h;
				if (m_irgb != null) {
					m_irgb.destroy();
					m_irgb = null;
				}
				if (m_irgb0 != null) {
					m_irgb0.destroy();
					m_irgb0 = null;
				}
				if (m_bufwipergb != null) {
					m_bufwipergb.destroy();
					m_bufwipergb = null;
				}
				if (m_wipetemprgb != null) {
					m_wipetemprgb.destroy();
					m_wipetemprgb = null;
				}
				m_irgb = this.newScreenBuffer();
			}
		}
		this.setFrameExtent();
	}

	/**
	 * Erases channel n and its children; channels beyond the array are ignored.
	 */
	private final void spriteErase(int n) {
		ImSprite p, q;
		if (n >= m_spriten) {
			return;
		}
		if ((p = m_sprite[n]) != null) {
			p.erase();
			while ((q = p.m_child) != null) {
				q.erase();
			}
		}
	}

	/**
	 * Clears every sprite and breaks all parent, child and sibling links, as a rewind needs.
	 */
	private final void spriteEraseAll() {
		ImSprite p;
		for (int i = 1; i < m_spriten; i++) {
			if ((p = m_sprite[i]) != null) {
				p.clear();
				p.m_parent = p.m_child = p.m_sibling = null;
			}

		}

	}

	/**
	 * Lays out a sprite and its subtree under transform t. Children get this sprite's transform
	 * built from t, position, scale, rotation and alpha. The sprite itself is recomputed only when
	 * its checksum against t changed or a wipe or animation runs; its old rectangle joins the
	 * dirty area first and its new one after, so both get repainted. Its button is merged into the
	 * list on every call.
	 */
	private final void spriteTransform(ImSprite sprite, ImTrans t) {
		ImTrans sp;
		sp = sprite.m_t;
		for (ImSprite c = sprite.m_child; c != null; c = c.m_sibling) {
			sp.tSet(t);
			sp.tTranslatei(sprite.m_x, sprite.m_y);
			sp.tScale(sprite.m_xscale, sprite.m_yscale);
			sp.tRotate(sprite.m_rotation);
			sp.tAlpha(sprite.m_alpha);
			spriteTransform(c, sp);
		}
		int sum = sprite.checksum(t);
		if ((sum != sprite.m_checksum) || (sprite.m_wipe != WIPENONE) || (sprite.m_wipe2 != WIPENONE)) {
			sprite.m_checksum = sum;

			m_rect.rectUnion(sprite.m_rect);
			ImRecord m;
			if (sprite.m_id == 0) {
				sprite.m_rect.rectSet(0, 0, 0, 0);
			} else if ((m = this.recOpen(sprite.m_id + CASTOFFSET)) != null) {
				// Header: width, height, type, an alpha byte, then a 16-bit anchor point, which is
				// subtracted so the anchor lands on the sprite's position.
				int w = m.recGetU16();
				int h = m.recGetU16();
				int t_type = m.recGetU8();
				m.recGetU8(); // alpha
				int x = m.recGetS16();
				int y = m.recGetS16();
				// With stretch the anchor scales with the sprite's size; lines keep their y.
				if (sprite.m_stretch != 0) {
					if (w != 0) {
						x = (sprite.m_width * x) / w;
					}
					if (h != 0 && (t_type != PICTYPESHAPELINE)) {
						y = (sprite.m_height * y) / h;
					}
				}
				// For a thick shape with n of 0, a cleared visible flag or first three points
				// sharing one x sets the cast to 0, hiding the sprite from then on.
				if (t_type == PICTYPESHAPETHICK) {
					m.recSeek(12);
					int n = m.recGetu();
					m.recGetRgb();
					m.recGetU8();
					boolean visible = (m.recGetU8() == 1);
					if (n == 0) {
						// a line whose points all share one x is not drawn
						if (visible) {
							int vx = m.recGets();
							m.recGets();
							if (m.recGets() == vx) {
								m.recGets();
								if (m.recGets() == vx) {
									visible = false;
								}
							}
						}
						if (!visible) {
							sprite.m_id = 0;
							return;
						}
					}
				}
				sp.tSet(t);
				sp.tAlpha(sprite.m_alpha);
				// A fully transparent sprite gets an empty rectangle and nothing more is computed.
				if (sp.m_alpha == 0) {
					sprite.m_rect.rectSet(0, 0, 0, 0);
					return;
				}
				sp.tTranslatei(sprite.m_x, sprite.m_y);
				sp.tScale(sprite.m_xscale, sprite.m_yscale);
				sp.tRotate(sprite.m_rotation);
				sp.tTranslatei(-x, -y);
				boolean relative = (t_type == PICTYPESHAPEPOLYREL) || (t_type == PICTYPESHAPEPOLYFILLEDREL);
				boolean poly = relative || t_type == PICTYPESHAPEPOLY || t_type == PICTYPESHAPEPOLYFILLED
						|| t_type == PICTYPESHAPETHICK;
				int W = sprite.m_width;
				int H = sprite.m_height;
				ImRect r;
				// At unit scale on either axis, the translation is snapped down to a whole pixel
				// by clearing its 15 fraction bits.
				if (sp.m_a == FIXONE || sp.m_e == FIXONE) {
					sp.m_c &= ~0x7fff;
					sp.m_f &= ~0x7fff;
				}
				int dW, dH, dX, dY;
				// Poly shapes get one extra pixel on every side of their bounds.
				if (poly) {
					dW = W + 1;
					dX = -1;
					dH = H + 1;
					dY = -1;
				} else {
					dW = W;
					dH = H;
					dX = 0;
					dY = 0;
				}
				int Hs = H == 0 ? 1 : H;
				r = sprite.m_rect;
				r.rectSetCheck(sp.transformXi(dX, dY), sp.transformYi(dX, dY), sp.transformXi(dW, dH),
						sp.transformYi(dW, dH));
				if (poly) {
					// A rotated box needs all four corners to bound it.
					if (sp.tRotated()) {
						r.rectUnionCheck(sp.transformXi(dW, dY), sp.transformYi(dW, dY), sp.transformXi(dX, dH),
								sp.transformYi(dX, dH));
					}
					int wx, wy;
					// The transform then also maps the shape's own coordinates (w by h) onto the
					// sprite size; relative polygons are scaled down a further 8 times.
					wx = (W << 15) / w;
					wy = (Hs << 15) / h;
					if (relative) {
						wx >>= 3;
						wy >>= 3;
					}
					sp.tScale(wx, wy);
				}

				this.m_rect.rectUnion(r);
			}
		}
		StringBuffer b;
		if ((b = sprite.m_button) != null) {
			this.m_buttons = ImButton.merge(m_buttons, b, sprite.m_rect);
		}
	}

	/**
	 * Sets scales from ratios: 3 / 2 gives (3 << 15) / 2 = 49152.
	 */
	public final void spriteScaleSet(int n, int nn, int dn, int mm, int dm) {
		this.spriteScaleSet(n, (nn << 15) / dn, (mm << 15) / dm);
	}

	public final void spriteScaleSet(int n, int scalex, int scaley) {
		ImSprite s = this.spriteGet(n);
		s.m_xscale = scalex;
		s.m_yscale = scaley;
	}

	/**
	 * One player tick; returns the milliseconds to wait before the next. Pending requests are
	 * served in a fixed order, marker seek then label then frame jump, so a later one overrides an
	 * earlier; a running full-screen wipe then takes the whole tick. Otherwise the film advances
	 * unless paused or waiting, zoom and scroll are applied, and the frame is redrawn when
	 * anything may have changed.
	 */
	public int step() {
		// Low memory empties the whole cache.
		if (m_memlow) {
			while (this.lruDelete()) {
			}
			m_memlow = false;
		}
		if (m_eof) {
			return m_filmtempoms;
		}

		boolean b = (m_film != null);
		boolean stepFilm = false;
		if (m_seekrel != 0) {
			Logger.log("m_seekrel: " + m_seekrel);
			m_filmgoframe = this.filmMarker(m_seekrel);
			m_seekrel = 0;
		}
		if (m_filmlabel.length() != 0) {
			Logger.log("m_filmlabel.length() != 0");
			m_filmgoframe = this.filmLabel(m_filmlabel);
			m_filmlabel.setLength(0);
		}
		if (m_filmgoframe != -1) {
			Logger.log("------------m_filmgoframe == " + m_filmgoframe);
			this.filmGoFrame(m_filmgoframe);
			currentFrameLabel = m_filmgoframe;
			m_filmgoframe = -1;

			m_pausestate = PAUSENONE;
			m_filmwaitskip = 0;
		}
		if (m_wipe != WIPENONE) {
			return wipe();
		}
		boolean animate;
		// While wait ticks remain the film does not advance, and the screen is redrawn only if a
		// sprite wipe or animation is running.
		if (m_filmwaitskip != 0) {
			m_filmwaitskip--;
			animate = this.m_filmwaitanimate;
			b = false;
		} else {
			animate = true;
		}
		switch (m_pausestate) {
		case PAUSENONE: {
			stepFilm = b;
			break;
		}
		case PAUSECUE: {
			soundWait();
			stepFilm = b;
			break;
		}
		// Key, endless and console pauses keep the film still; a redraw happens only when
		// something is dirty or animating, and never in a console pause.
		default: {
			if (!m_filmwaitanimate && m_rect.rectEmpty() || m_pausestate == PAUSECONSOLE) {
				animate = false;
			}
			break;
		}
		}
		// Each zoom level is applied by one zoomChange in or out; back at level 0 the fitted scale
		// is set again directly instead of from repeated scaling.
		int zoom = m_zoom - m_zoom0;
		if (zoom != 0) {
			m_zoom0 = m_zoom;
			while (zoom > 0) {
				zoom--;
				zoomChange(ZOOMSTEP);
			}
			while (zoom < 0) {
				zoom++;
				zoomChange(21845); // inverse of ZOOMSTEP
			}
			if (m_zoom == 0) {
				m_t.tIdentity();
				m_t.tScale(m_scale0, m_scale0);
				this.setFrameExtent();
			}
			animate = true;
		}
		if (m_scrollx != 0 || m_scrolly != 0) {
			animate = this.scrollChange(m_scrollx, m_scrolly, animate);
		}
		if (stepFilm) {
			Logger.log("step");
			// At the end of the film, with no jump requested, it rewinds and plays the first
			// frame, so playback loops.
			if (!this.filmStepFrame() && m_filmgoframe == -1) {
				this.filmRewind();
				filmStepFrame();
			}
		}
		if (!m_transitions && m_pausestate == 0 && m_filmwaitskip < TQUANTUM) {
			return 1;
		}
		if (animate) {
			return this.refreshFrame();
		}
		return m_filmtempoms;
	}

	/**
	 * Rescales by zoomi around the screen centre: x and y are half the screen size in 15-bit fixed
	 * point, the centre's offset from the origin is measured in unscaled units, and after scaling
	 * the origin is placed so the same film point stays centred.
	 */
	private final void zoomChange(int zoomi) {
		int x, y, dx, dy;
		x = m_width << 14;
		y = m_height << 14;
		dx = (m_t.m_c - x) / m_t.m_a;
		dy = (m_t.m_f - y) / m_t.m_e;
		m_t.tScale(zoomi, zoomi);
		scrollChange2(x + dx * m_t.m_a, y + dy * m_t.m_e);
	}

	/**
	 * Compares the name of label id with b from index i; a name runs from its offset to the next
	 * entry's offset, so the lengths must match first. "&intro" with i = 1 matches an entry named
	 * "intro".
	 */
	public final boolean symbolrantoCompare(ImRecord symbols, int id, StringBuffer b, int i) {
		int off = 8 * id + 4;
		symbols.recSeek(off);
		off = symbols.recGetU32();
		symbols.recSkip(4);
		int len = symbols.recGetU32() - off;
		int lenb = b.length();
		if (len == (lenb - i)) {
			symbols.recSeek(off);
			while (i < lenb && b.charAt(i) == (char) symbols.recGetU8()) {
				i++;
			}
			if (i == lenb) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finishes a sprite pattern wipe after the sprite is drawn: refreshWipe3 copies back pixels of
	 * the screen saved in m_bufwipergb, hiding the sprite there. A wipe-out reverses the step and
	 * swaps the in and out variants of circle, diamond and plus. For a child, the centre and size
	 * come from its parent united with all wiping siblings, so the group wipes as one.
	 */
	private void refreshWipe2(ImIrgb r, ImSprite s) {
		int x1, y1, x2, y2, step, stepn, wiper;
		step = s.m_wipestep;
		stepn = s.m_wipestepn;
		wiper = s.m_wipe;
		ImIrgb b = m_bufwipergb;
		x1 = r.m_x0;
		y1 = r.m_y0;
		x2 = r.m_x1;
		y2 = r.m_y1;
		if (wiper < 0) {
			wiper = -wiper;
			step = stepn - step;
			switch (wiper) {
			case WIPECIRCLEIN:
				wiper = WIPECIRCLEOUT;
				break;
			case WIPECIRCLEOUT:
				wiper = WIPECIRCLEIN;
				break;
			case WIPEDIAMONDIN:
				wiper = WIPEDIAMONDOUT;
				break;
			case WIPEDIAMONDOUT:
				wiper = WIPEDIAMONDIN;
				break;
			case WIPEPLUSIN:
				wiper = WIPEPLUSOUT;
				break;
			case WIPEPLUSOUT:
				wiper = WIPEPLUSIN;
				break;
			}
		}
		// The last step shows the sprite fully.
		if (step == stepn) {
			return;
		}
		int cx = (m_rect.m_x0 + m_rect.m_x1) >> 1;
		int cy = (m_rect.m_y0 + m_rect.m_y1) >> 1;
		int width = m_rect.m_x1 - m_rect.m_x0;
		int height = m_rect.m_y1 - m_rect.m_y0;
		ImSprite parent = s.m_parent;
		if (parent != null) {
			if (m_r2 == null) {
				m_r2 = new ImRect();
			}
			ImRect r2 = this.m_r2;
			r2.rectSet(parent.m_rect);
			for (ImSprite c = parent.m_child; c != null; c = c.m_sibling) {
				if (c.m_wipe != WIPENONE) {
					r2.rectUnion(c.m_rect);
				}
			}
			cx = (r2.m_x0 + r2.m_x1) >> 1;
			cy = (r2.m_y0 + r2.m_y1) >> 1;
			width = r2.m_x1 - r2.m_x0;
			height = r2.m_y1 - r2.m_y0;
		}
		this.refreshWipe3(wiper, step, stepn, b, r, x1, y1, x2, y2, cx, cy, width, height);
	}

	// approximate atan2 in 15-bit fixed point; 25735 is pi/4 and 77205 is 3*pi/4
	private final int refreshWipeAtan2(int x, int y) {
		// The result takes its sign from x and runs between -pi and pi; a zero divisor r is
		// replaced by 1.
		int theta;
		int r;
		int xabs = x < 0 ? -x : x;
		if (y >= 0) {
			r = y + xabs;
			theta = 25735 - fixMul(25735, ((y - xabs) << 15) / (r != 0 ? r : 1));
		} else {
			r = xabs - y;
			theta = 77205 - fixMul(25735, ((y + xabs) << 15) / (r != 0 ? r : 1));
		}
		if (x < 0) {
			theta = -theta;
		}
		return theta;
	}

	/**
	 * Advances a sprite's wipe and clips r to the part of the sprite to draw now; returns false
	 * when none of it shows. Edge wipes narrow the drawn region, fade and zoom change the sprite's
	 * alpha or scale, cover wipes shift the sprite by m_tx, m_ty so it slides in, and other codes
	 * save the screen once for refreshWipe2. The wipe ends on its last step, and a negated code
	 * runs backwards.
	 */
	private boolean refreshWipe(ImIrgb r, ImSprite s) {
		int x0, y0, x1, y1, step, stepn, wiper, w, h;
		boolean t;
		x0 = m_rect.m_x0;
		y0 = m_rect.m_y0;
		x1 = m_rect.m_x1;
		y1 = m_rect.m_y1;
		w = x1 - x0;
		h = y1 - y0;
		wiper = s.m_wipe;
		int cx, cy, ox, oy;
		cx = (x0 + x1) >> 1;
		cy = (y0 + y1) >> 1;
		ImRect sr = s.m_rect;
		ox = sr.m_x0;
		oy = sr.m_y0;
		if (t = (wiper < 0)) {
			wiper = -wiper;
		}
		step = s.m_wipestep + 1;
		stepn = s.m_wipestepn;
		if (step == stepn) {
			s.m_wipe = WIPENONE;
		}
		s.m_wipestep = step;
		if (t) {
			step = stepn - step;
		}
		// Progress as a share of the dirty area: width 200 at step 2 of 8 gives 50, so a right
		// wipe draws x0 to x0 + 50.
		int scalex = w * step / stepn;
		int scaley = h * step / stepn;
		int w2 = (scalex) >> 1;
		int h2 = (scaley) >> 1;
		m_tx = 0;
		m_ty = 0;
		switch (wiper) {
		case WIPERIGHT:
			x1 = x0 + scalex;
			break;
		case WIPELEFT:
			x0 = x1 - scalex;
			break;
		case WIPEDOWN:
			y1 = y0 + scaley;
			break;
		case WIPEUP:
			y0 = y1 - scaley;
			break;
		case WIPECENTEROUTHORIZONTAL:
			x0 = cx - w2;
			x1 = cx + w2;
			break;
		case WIPECENTEROUTVERTICAL:
			y0 = cy - h2;
			y1 = cy + h2;
			break;
		case WIPECENTEROUTSQUARE: {
			x0 = cx - w2;
			x1 = cx + w2;
			y0 = cy - h2;
			y1 = cy + h2;
			break;
		}
		case WIPEFADE: {
			s.m_alpha = step * 256 / stepn;
			break;
		}
		case WIPEZOOMOPEN:
			s.m_yscale = s.m_xscale = step * FIXONE / stepn;
			break;
		case WIPEZOOMCLOSE:
			s.m_yscale = s.m_xscale = (stepn - step + 1) * FIXONE / stepn;
			break;
		case WIPECOVERDOWN:
			// At step 1 of 4 on a height of 100, scaley is 25 and the sprite is drawn 75 pixels
			// higher, so its bottom quarter fills the top 25 rows.
			m_ty -= h - scaley;
			y1 = y0 + scaley;
			break;
		case WIPECOVERDOWNLEFT:
			m_ty -= h - scaley;
			y1 = y0 + scaley;
			m_tx += w - scalex;
			x0 = x1 - scalex;
			break;
		case WIPECOVERDOWNRIGHT:
			m_ty -= h - scaley;
			y1 = y0 + scaley;
			m_tx -= w - scalex;
			x1 = x0 + scalex;
			break;
		case WIPECOVERLEFT:
			m_tx += w - scalex;
			x0 = x1 - scalex;
			break;
		case WIPECOVERRIGHT:
			m_tx -= w - scalex;
			x1 = x0 + scalex;
			break;
		case WIPECOVERUP:
			m_ty += h - scaley;
			y0 = y1 - scaley;
			break;
		case WIPECOVERUPLEFT:
			m_ty += h - scaley;
			y0 = y1 - scaley;
			m_tx += w - scalex;
			x0 = x1 - scalex;
			break;
		case WIPECOVERUPRIGHT:
			m_ty += h - scaley;
			y0 = y1 - scaley;
			m_tx -= w - scalex;
			x1 = x0 + scalex;
			break;
		default: {
			// other wipes are drawn afterwards by refreshWipe2 from a copy of the screen
			if (!m_refreshWipe2) {
				if (m_bufwipergb == null) {
					m_bufwipergb = this.newScreenBuffer();
				}
				if (m_bufwipergb != null) {
					m_refreshWipe2 = true;
					rgbCopy(m_irgb.m_rgb, m_bufwipergb.m_rgb, x0, y0, w, h);
				}
			}
			break;
		}
		}
		int tx = ox - sr.m_x0 + m_tx;
		int ty = oy - sr.m_y0 + m_ty;
		m_tx = tx;
		m_ty = ty;
		// The shift moves both the rectangle and the transform; it is undone here when nothing is
		// visible, and otherwise by refresh after drawing.
		if (tx != 0 || ty != 0) {
			sr.m_x0 += tx;
			sr.m_y0 += ty;
			sr.m_x1 += tx;
			sr.m_y1 += ty;
			ImTrans t2 = s.m_t;
			t2.m_c += tx << 15;
			t2.m_f += ty << 15;
			if (!r.rectIntersect(m_rect, x0, y0, x1, y1) || !r.rectIntersect(r, sr)) {
				sr.m_x0 -= tx;
				sr.m_y0 -= ty;
				sr.m_x1 -= tx;
				sr.m_y1 -= ty;

				t2.m_c -= tx << 15;
				t2.m_f -= ty << 15;
				return false;
			} else
				return true;
		} else
			return r.rectIntersect(r, x0, y0, x1, y1);
	}

	/**
	 * Changes the zoom level within 0 to ZOOMAX; step applies it.
	 */
	public final void zoom(int z) {
		m_zoom += z;
		if (m_zoom > ZOOMAX) {
			m_zoom = ZOOMAX;
		} else if (m_zoom < ZOOMIN) {
			m_zoom = ZOOMIN;
		}
	}

	public void wipeRect(int x, int y, int w, int h) {
		wipeRect(x, y, w, h, 0, 0);
	}

	/**
	 * Draws m_irgb0 onto the screen with offset dx, dy, limited to the given rectangle and the
	 * dirty area; m_irgb's clip is left set to that area.
	 */
	public void wipeRect(int x, int y, int w, int h, int dx, int dy) {
		m_irgb.rectSet(x, y, w + x, h + y);
		if (m_irgb.rectIntersect(m_irgb, m_rect)) {
			m_irgb.rgbDraw(m_irgb0, dx, dy);
		}
	}

	/**
	 * One step of a sliding strip wipe on a rectangle: sw or sh, the share on a biased axis, grows
	 * to the full size over 16 steps, with xbias and ybias giving the direction. reveal keeps the
	 * new image in place, and move slides the old image aside using a snapshot taken at step 0.
	 */
	private final void wipex2(int step, int x, int y, int width, int height, int xbias, int ybias, boolean reveal,
			boolean move) {
		if (x + width > m_width)
			width = m_width - x;
		if (y + height > m_height)
			height = m_height - y;

		int sw, sx, ox;
		if (xbias == 0) {
			sw = width;
			sx = x;
			ox = 0;
		} else {
			// Width 160 at step 3 gives 4 * 160 / 16 = 40; with a negative bias the strip sits at
			// the far end.
			sw = (step + 1) * width / WIPESTEPS;
			if (xbias > 0) {
				ox = sw - width;
				sx = x;
			} else {
				sx = x + width - sw;
				ox = width - sw;
			}
		}

		int sh, sy, oy;
		if (ybias == 0) {
			sh = height;
			sy = y;
			oy = 0;
		} else {
			sh = (step + 1) * height / WIPESTEPS;
			if (ybias > 0) {
				oy = sh - height;
				sy = y;
			} else {
				sy = y + height - sh;
				oy = height - sh;
			}
		}

		if (move) {
			int w = x + width > m_width ? m_width - x : width;
			int h = y + height > m_height ? m_height - y : height;

			if (step == 0) {
				if (this.m_wipetemprgb == null) {
					m_wipetemprgb = this.newScreenBuffer();
				}
				if (m_wipetemprgb != null) {
					rgbCopy(m_irgb.m_rgb, m_wipetemprgb.m_rgb, x, y, w, h);
				}
			}

			// Diagonal reveals draw the new image in two strips along both edges and stop after
			// moving the old one.
			final boolean draw = reveal && xbias != 0 && ybias != 0;

			if (draw) {
				if (xbias > 0)
					wipeRect(x, y, sw, h);
				else
					wipeRect(sx, y, sw, h);
				if (ybias > 0)
					wipeRect(x, y, w, sh);
				else
					wipeRect(x, sy, w, sh);
			}

			m_irgb.rectSet(x, y, x + w, y + h);
			int dx = xbias * w + ox;
			int dy = ybias * h + oy;
			if (m_wipetemprgb != null) {
				int px = x + dx;
				int py = y + dy;
				if (m_irgb.rectIntersect(m_irgb, px, py, px + w, py + h)) {
					m_irgb.rgbDraw(m_wipetemprgb, dx, dy);
				}
			}
			if (draw)
				return;
		}
		if (reveal) {
			ox = 0;
			oy = 0;
		}
		wipeRect(sx, sy, sw, sh, ox, oy);
	}

	/**
	 * Acts on a button label by its first character: '&' and '*' jump to a label keeping sound,
	 * '/', ':' and '^' pass the whole text to the system, '#' with digits jumps to that frame, so
	 * "#42" goes to 42, and any other text is a label. Jumps happen in the next step.
	 */
	public void button(StringBuffer s) {
		switch (s.charAt(0)) {
		case '&':
		case '*': {
			stringCopy(m_filmlabel, s);
			break;
		}
		case '/':
		case ':':
		case '^': {
			m_sys.sysGo(s.toString());
			break;
		}
		case '#':
			int len = s.length();
			int scriptgo = 0;
			for (int i = 1; i < len; i++) {
				scriptgo *= 10;
				scriptgo += (s.charAt(i) - '0');
			}
			m_filmgoframe = scriptgo;
			break;

		default:
			stringCopy(m_filmlabel, s);
			break;
		}
	}

	/**
	 * Performs one of WIPESTEPS steps of the full-screen transition from the screen m_irgb to the
	 * new frame in m_irgb0 within the dirty area, shows that area and returns m_wipetime. The
	 * final step copies the rest, clears the dirty area and ends the wipe. m_irgb0 must exist,
	 * which refresh ensures.
	 */
	public final int wipe() {
		int wipe;
		int width;
		int height;

		int[] wipertab = m_wiperan;
		final int w = this.m_width;
		final int[] newrgb = m_irgb0.m_rgb;
		final int[] scrrgb = m_irgb.m_rgb;
		ImRect r = m_rect;

		int x0 = r.m_x0;
		int y0 = r.m_y0;

		width = r.m_x1 - x0;
		height = r.m_y1 - y0;

		int step = m_wipestep;
		if (step == WIPESTEPS) {
			rgbCopy(newrgb, scrrgb, x0, y0, width, height);
			this.m_rect.rectSet(0, 0, 0, 0);
			m_sys.sysRedraw(x0, y0, width, height);
			m_wipe = WIPENONE;
			return m_filmtempoms;
		}
		wipe = m_wipe;
		switch (wipe) {
		case WIPEZOOMOPEN:
		case WIPECENTEROUTSQUARE: {
			// The centred rectangle grows to (step + 1) sixteenths: width 320 at step 3 gives 80
			// pixels starting at 120.
			step++;
			int dx = (width * step) / WIPESTEPS;
			int dy = (height * step) / WIPESTEPS;
			wipeRect((width - dx) / 2 + x0, (height - dy) / 2 + y0, dx, dy);
			break;
		}
		case WIPEVERTICALBLINDS:
			wipertab = m_wipeseq;
			// fall through
		case WIPERANDOMCOLUMNS:
			// A column is copied on the step its position mod 16 is listed at, so over 16 steps
			// every column once.
			for (int x = wipertab[step]; x < width; x += WIPESTEPS) {
				rgbCopy(newrgb, scrrgb, x0 + x, y0, 1, height);
			}
			break;
		case WIPEVENETIANBLINDS:
			wipertab = m_wipeseq;
			// fall through
		case WIPERANDOMROWS:
			for (int y = wipertab[step]; y < height; y += WIPESTEPS) {
				rgbCopy(newrgb, scrrgb, x0, y0 + y, width, 1);
			}
			break;
		case WIPERIGHT:
			wipex2(step, x0, y0, width, height, 1, 0, true, false);
			break;
		case WIPELEFT:
			wipex2(step, x0, y0, width, height, -1, 0, true, false);
			break;
		case WIPEDOWN:
			wipex2(step, x0, y0, width, height, 0, 1, true, false);
			break;
		case WIPEUP:
			wipex2(step, x0, y0, width, height, 0, -1, true, false);
			break;
		case WIPECENTEROUTHORIZONTAL: {
			// Strips of ceil(half width / 16) spread outward from the centre: width 320 gives
			// 10-pixel strips, at step 2 starting at 140 and 181.
			int sw = (width / 2);
			int dx = (sw + (WIPESTEPS - 1)) / WIPESTEPS;
			int ox = step * dx;
			int x = sw + x0;
			wipeRect(x - ox, y0, dx, height);
			wipeRect(x + ox + 1, y0, dx, height);
			break;
		}
		case WIPEEDGESINHORIZONTAL: {
			int dx = ((width / 2) + (WIPESTEPS - 1)) / WIPESTEPS;
			int ox = step * dx;
			wipeRect(x0 + ox, y0, dx, height);
			wipeRect(x0 + width - ox, y0, dx, height);
			break;
		}
		case WIPECENTEROUTVERTICAL: {
			int sh = (height / 2);
			int dy = (sh + (WIPESTEPS - 1)) / WIPESTEPS;
			int oy = step * dy;
			int y = sh + y0;
			wipeRect(x0, y - oy, width, dy);
			wipeRect(x0, y + oy + 1, width, dy);
			break;
		}
		case WIPEEDGESINVERTICAL: {
			int dy = ((height / 2) + (WIPESTEPS - 1)) / WIPESTEPS;
			int oy = step * dy;
			wipeRect(x0, y0 + oy, width, dy);
			wipeRect(x0, y0 + height - oy, width, dy);
			break;
		}
		case WIPEEDGESINSQUARE: {
			// Strips of about a sixteenth of half the size close in from all four edges at once.
			int dx = ((width / 32) + 1);
			int dy = ((height / 32) + 1);
			int ox = width * step / 32;
			int oy = height * step / 32;
			wipeRect(x0 + ox, y0, dx, height);
			wipeRect(x0 + width - ox, y0, dx, height);
			wipeRect(x0, y0 + oy, width, dy);
			wipeRect(x0, y0 + height - oy, width, dy);
			break;
		}
		case WIPEPUSHLEFT: {
			wipex2(step, x0, y0, width, height, -1, 0, false, true);
			break;
		}
		case WIPEPUSHRIGHT: {
			wipex2(step, x0, y0, width, height, 1, 0, false, true);
			break;
		}
		case WIPEPUSHDOWN: {
			wipex2(step, x0, y0, width, height, 0, 1, false, true);
			break;
		}
		case WIPEPUSHUP: {
			wipex2(step, x0, y0, width, height, 0, -1, false, true);
			break;
		}
		case WIPEREVEALUP: {
			wipex2(step, x0, y0, width, height, 0, -1, true, true);
			break;
		}
		case WIPEREVEALUPRIGHT: {
			wipex2(step, x0, y0, width, height, 1, -1, true, true);
			break;
		}
		case WIPEREVEALRIGHT: {
			wipex2(step, x0, y0, width, height, 1, 0, true, true);
			break;
		}
		case WIPEREVEALDOWNRIGHT: {
			wipex2(step, x0, y0, width, height, 1, 1, true, true);
			break;
		}
		case WIPEREVEALDOWN: {
			wipex2(step, x0, y0, width, height, 0, 1, true, true);
			break;
		}
		case WIPEREVEALDOWNLEFT: {
			wipex2(step, x0, y0, width, height, -1, 1, true, true);
			break;
		}
		case WIPEREVEALLEFT: {
			wipex2(step, x0, y0, width, height, -1, 0, true, true);
			break;
		}
		case WIPEREVEALUPLEFT: {
			wipex2(step, x0, y0, width, height, -1, -1, true, true);
			break;
		}
		case WIPECOVERDOWN:
			wipex2(step, x0, y0, width, height, 0, 1, false, false);
			break;
		case WIPECOVERDOWNLEFT:
			wipex2(step, x0, y0, width, height, -1, 1, false, false);
			break;
		case WIPECOVERDOWNRIGHT:
			wipex2(step, x0, y0, width, height, 1, 1, false, false);
			break;
		case WIPECOVERLEFT:
			wipex2(step, x0, y0, width, height, -1, 0, false, false);
			break;
		case WIPECOVERRIGHT:
			wipex2(step, x0, y0, width, height, 1, 0, false, false);
			break;
		case WIPECOVERUP:
			wipex2(step, x0, y0, width, height, 0, -1, false, false);
			break;
		case WIPECOVERUPLEFT:
			wipex2(step, x0, y0, width, height, -1, -1, false, false);
			break;
		case WIPECOVERUPRIGHT:
			wipex2(step, x0, y0, width, height, 1, -1, false, false);
			break;
		case WIPECIRCLEIN:
		case WIPECIRCLEOUT:
		case WIPEDIAMONDIN:
		case WIPEDIAMONDOUT:
		case WIPEPLUSIN:
		case WIPEPLUSOUT:
		case WIPEWEDGE:
		case WIPEWHEEL1:
		case WIPEWHEEL2:
		case WIPEWHEEL3:
		case WIPEWHEEL4:
		case WIPEWHEEL8: {
			// At step 0 the old screen is saved; each step shows the whole new frame and then
			// refreshWipe3 puts back the old pixels still due. Without a saved buffer nothing
			// changes until the final step.
			if (step == 0) {
				if (this.m_wipetemprgb == null) {
					m_wipetemprgb = this.newScreenBuffer();
				}
				if (m_wipetemprgb != null) {
					rgbCopy(scrrgb, m_wipetemprgb.m_rgb, x0, y0, width, height);
				}
			}
			if (m_wipetemprgb != null) {
				rgbCopy(newrgb, scrrgb, x0, y0, width, height);
				this.refreshWipe3(m_wipe, step, WIPESTEPS, m_wipetemprgb, m_irgb, x0, y0, x0 + width, y0 + height,
						x0 + (width >> 1), y0 + (height >> 1), width, height);
			}
			break;
		}
		case WIPECOMBHORIZONTAL: {
			// Alternating 24-pixel bands push in opposite directions.
			int waveWidth = 24;
			int dir = -1;
			for (int waveY = y0; waveY < y0 + height; waveY += waveWidth) {
				wipex2(step, x0, waveY, width, waveWidth, dir, 0, false, true);
				dir = -dir;
			}
			break;
		}
		case WIPECOMBVERTICAL: {
			int waveWidth = 24;
			int dir = -1;
			for (int waveX = x0; waveX < x0 + width; waveX += waveWidth) {
				wipex2(step, waveX, y0, waveWidth, height, 0, dir, false, true);
				dir = -dir;
			}
			break;
		}
		default: {
			// One pixel of every whole 4x4 block is copied per call; the table slot advances from
			// block to block, so over 16 calls each block gets all 16 of its pixels. Partial
			// blocks at the edges wait for the final copy.
			int yEnd = y0 + height;
			int xEnd = x0 + width;
			for (int y = y0; y + 3 < yEnd; y += 4) {
				for (int x = x0; x + 3 < xEnd; x += 4) {
					int wiper = wipertab[step];
					int k = (wiper & 3) + x + ((wiper >> 2) + y) * w;
					scrrgb[k] = newrgb[k];
					step++;
					step &= 15;
				}
			}
			break;
		}
		}
		m_sys.sysRedraw(x0, y0, width, height);
		m_wipestep++;
		return m_wipetime;
	}

}
