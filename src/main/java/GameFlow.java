import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFlow {

    /**
     * Resets the match state fields to their defaults and drops the references
     * to the gameplay animation sprites.
     */
    static void resetMatchState() {
        a.hO = null;
        l.wo = -1;

        a.gO = null;
        a.hC = null;
        a.hj = 0;
        a.ii = null;
        a.hz = null;
        a.hA = null;
        a.gS = null;
        a.gR = null;
        a.hD = null;
        a.gP = null;
        a.gQ = null;
        a.gY[0] = null;
        a.gY[1] = null;
        a.gY[2] = null;
        a.gY[3] = null;
        a.gZ = null;
        a.hr = null;

        a.hc = false;
        a.he = false;
        a.hf = false;
        a.hg = false;
        a.hh = false;
        a.hl = false;
        a.hm = false;

        a.fm = 0;
        a.fn = 0;
    }

    /**
     * Drives the cheat screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint)
     */
    public static void processCheatState(int i) {
        if (i == 0) {
            ah.logLine("gamestate_cheat.h:13:gamestate ks_cheat k_enter");

            f.setAllLayersState(false);
            f.resetGuiLayer(0);
            a.a(0, true, true);
            ag.setFlagsAndStartState(256);
            a.dv = aj.countUnlockedRows(true);
            f.setAllLayersState(false);

            a.dw = false;
            a.dy = -1;
            a.dx = 0;
            resetVenue();
        }
        if (i == 1) {
            ah.logLine("gamestate_cheat.h:31:gamestate ks_cheat k_enter");

            f.setAllLayersState(false);
            f.resetGuiLayer(0);
            a.a(0, true, true);
            ag.setFlagsAndStartState(256);
            a.dv = aj.countUnlockedRows(true);

            a.dw = false;
            a.dy = -1;
            a.dx = 0;
            resetVenue();
        }

        if (i == 2) {
            a.dv = aj.countUnlockedRows(true);
            f.updateLayerAnimations(57);
            f.setTextAreaText(57, 4, f.getLocalizedText(a.dv));
            handleCheatInput();
        }

        if (i == 3 && a.pc) {
            f.clearGuiLayerStack();
        }
    }

    /**
     * Draws the HUD panel of a player that is still in the match: the token
     * meter and, while the turn timer runs, the timer icon.
     *
     * @param iPlayerID Index of the player
     */
    static void drawPlayerPanel(int iPlayerID) {
        int iTrashPileLength;
        int iMaxTrash;

        y playerSlot = a.hP[iPlayerID];

        if (playerSlot.LA.vT || playerSlot.LC == 2) {
            return;
        }

        // Clip to a 94 px wide strip around the avatar so eZ() cannot paint over the neighbouring
        // panels. The full-screen clip is restored on the next line.
        af.s(a.aT[iPlayerID].xo - 51, 0, 94, a.aT[iPlayerID].xp - 9);
        a.aT[iPlayerID].eZ();
        af.s(0, 0, d.screenWidth, d.screenHeight);

        if (playerSlot.Md != -1) {
            int[] tempTimerArray;

            j progressBarMeterSprite = a.gn[194];

            int current_value = 0;
            // Same table entry that startMatch copies into Mc for an AI player with a token, so
            // such a meter starts full.
            iMaxTrash = a.mg[2+playerSlot.Md];

            // The filled length scales Mc against the meter width: Mc 3 of a maximum of 12 on a 60
            // px frame gives 3 * 60 / 12 = 15 px. Mc above the maximum would overrun the frame, so
            // the next check caps it at the full width.
            iTrashPileLength = playerSlot.Mc*a.gn[194].bO(5)/iMaxTrash;

            if(iTrashPileLength > a.gn[194].bO(5))
            {
                iTrashPileLength = a.gn[194].bO(5);
            }

            current_value  = playerSlot.Mc;

            tempTimerArray = new int[4];

            int constantOffsetX = 0;

            if(a.hP[iPlayerID].LC==0)
            	constantOffsetX += 32;

            // The call fills tempTimerArray for frame 5 at this position. Its element 0 is the
            // left edge that the clip below and the end marker are measured from.
            a.gn[194].c(tempTimerArray, 5, a.aT[iPlayerID].xo + constantOffsetX, a.aT[iPlayerID].xp + 5, 0);

            if(current_value > iMaxTrash){
                current_value = iMaxTrash;
            }

            progressBarMeterSprite.d(t.xw, 7, a.aT[iPlayerID].xo + constantOffsetX, a.aT[iPlayerID].xp + 5, 0);

            // Clipping at left edge + filled length lets frame 5 show only the filled part of the
            // meter. The full-screen clip must be restored right after, or every later draw is cut
            // too.
            af.s(0, 0, tempTimerArray[0] + iTrashPileLength, d.screenHeight);

            progressBarMeterSprite.d(t.xw, 5, a.aT[iPlayerID].xo + constantOffsetX, a.aT[iPlayerID].xp + 5, 0);

            af.s(0, 0, d.screenWidth, d.screenHeight);

            if(playerSlot.Mc > 0){
                progressBarMeterSprite.d(t.xw, 6, tempTimerArray[0]+iTrashPileLength, a.aT[iPlayerID].xp + 5, 0);
            }

            progressBarMeterSprite.d(t.xw, 0+playerSlot.Md, a.aT[iPlayerID].xo+constantOffsetX, a.aT[iPlayerID].xp + 5 + (iPlayerID == 0 ? 0 : 0), 0);
        }

        if (isTimerActive()) {
            int iIndex;
            if (a.fo <= 0){
                iIndex = 33;
            }
            else{
                // Maps the remaining time onto frames 25..33. 15000 ms gives 24, which is clamped
                // to 25; 7500 ms gives 28; 1 ms gives 32. A value of zero or less (the cooldown)
                // uses 33.
                iIndex= 32 - (a.fo * 8 / 15000);
            }

            if (iIndex > 33) {
                iIndex = 33;
            }
            if (iIndex < 25) {
                iIndex = 25;
            }
            // In the last 5 seconds the icon blinks: whenever a.C % 500 is above 150 (349 of every
            // 500 steps) frame 33 replaces the countdown frame.
            if (a.fo < 5000 && a.C % 500 > 150){
                iIndex = 33;
            }

            f.d(10, 17, 6, iIndex);
            f.f(10, 17, true);
            a.b(10, 17, 0, 0);
            f.f(10, 17, false);
        }

    }

    /**
     * Drives the stage select screen: builds the stage buttons of the selected
     * venue, shows their stars and handles stage selection.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateStageSelect(int i) {

        if (i == 0) {

            a.dN = null;
            a.dS = false;
            a.dM = null;
            a.dP = false;
            a.dT = false;

            f.setAllLayersState(false);
            ag.setFlagsAndStartState(34);
            f.resetGuiLayer(29);
            a.a(29, true, false);
            a.a(33, true, false);

            initVenueMenu(l.wf);

            a.F();

            f.setTextAreaText(28, 7, f.getText(204 + l.wf));
            f.setTextAreaText(28, 1, f.getLocalizedText(f.getTotalMenuCount()) + "/" + f.getLocalizedText(f.getDefaultRowHeight()));

            f.d(28, 5, 7, 0);

            ag.refreshDisplay();

            int a_index = f.getLayerElementCount(28);
            f.d(28, 13, 7, l.wf * 0);
            f.d(28, 13, 9, l.wf * 0 + 1);
            f.d(28, 13, 13, l.wf * 2 + 2);

            // Stage 0 uses the existing elements 13..15; the other four stages need 4 x 3 = 12 new
            // ones. Stage s then uses elements 13 + 3s .. 15 + 3s, as a.dO records.
            f.resizeElementArrays(28, f.getLayerElementCount(28) + 12);
            f.d(28, 2, 2, f.i(28, 2, 2) + 0);
            for (int stage = 0; stage < 5; stage++) {
                a.dO[stage] = 13 + stage * 3;
                if (stage == 0)
                    continue;
                // clone the first stage's three elements for every other stage
                for (int newElem = 0; newElem < 3; newElem++)
                {
                    short offseta = f.i(28, 13 + newElem, 2);
                    short offsetb = f.i(28, 13 + newElem, 3);
                    f.j(28, 13 + newElem, a_index);
                    // Spreads the five stage buttons evenly between the margins. With a 240 px
                    // screen and a 20 px first X, stages 0..4 land at 20, 70, 120, 170 and 220.
                    f.d(28, a_index, 2, offseta + (d.screenWidth - 2 * offseta) * stage / 4 + stage * 0);
                    f.d(28, a_index, 3, offsetb);
                    if (newElem == 0) {
                        f.d(28, a_index, 7, l.wf * 0);
                        f.d(28, a_index, 9, l.wf * 0 + 1);
                        f.d(28, a_index, 13, l.wf * 0 + 1);
                    }
                    a_index++;
                }
            }

            a.dU = 0;
            a.io = 0;
            a.dV = false;

            for (int i5 = 0; i5 < 5; i5++) {
                boolean valide = f.R(l.wf, i5);

                f.f(28, 15 + i5 * 3, valide);
                f.d(28, 15 + i5 * 3, 6, 0 + getStageStars(l.wf, i5));

                int updated;
                // Locked stages use value 12 instead of the stage's column 0.
                if (valide)
                    updated = a.mc[l.wf][i5][0];
                else
                    updated = 12;

                f.d(28, 13 + i5 * 3, 6, updated);
                f.d(28, 13 + i5 * 3, 8, updated);
                f.d(28, 13 + i5 * 3, 10, updated);
            }

            e.d(28, 13 + a.io * 3, false);

            int aD = e.getRecordValue(a.kK + l.wf);
            a.dR = false;
            ah.logLine("gamestate_stage_select_compact.h:223:needsToAnimateNewStage " + aD + " s_iSelectedVenue " + l.wf);
            // A value of -1 means no newly unlocked stage waits to be animated in this venue.
            if (aD > -1) {
                a.i(aD);
                a.dV = true;
            }
            else {
                a.a(5, 1133 + a.io);
            }

            a.dK = false;
            a.dL = false;

            t.setClipRect(a.fW, 0, 0, d.screenWidth, d.screenHeight);
            a.a(l.wf, a.fW);

        }

        if (i == 1) {
            ah.logLine("gamestate_stage_select_compact.h:258:STAGE_SELECT_COMPACT k_enter_light");

            a.dN = null;
            f.setAllLayersState(false);
            ag.setFlagsAndStartState(34);
            f.activateLayerNoInit(29);
            f.activateLayerNoInit(33);

            if (a.dL) {

            }

            a.F();
            if (a.dT) {

                a.dM = new x(a.gn[7], -100, -100);
                a.dM.aP(a.mc[l.wf][a.mk][0], -1);
                short buttonX = f.i(28, 13 + a.mk * 3, 2);
                short buttonY = f.i(28, 13 + a.mk * 3, 3);
                a.dM.aO(buttonX, buttonY);
                ah.logLine("GetParamValue(k_gameStageSelect_Compact, k_StageSelect_Compact_Button_Stage1 + (s_iSelectedStage*STAGE_NUM_GUI_ELEMS), BUTTON_PALETTEHIGHLIGHTED)=" + f.i(28, 13 + a.mk * 3, 11));
                a.dM.dB(f.i(28, 13 + a.mk * 3, 11));
            }

            if (a.dS) {
                a.i(1);
            }

            f.setTextAreaText(28, 1,
                    f.getLocalizedText(f.getTotalMenuCount())+"/"+f.getLocalizedText(f.getDefaultRowHeight()));

            ag.refreshDisplay();
            a.io = e.ay(a.v_3);
            a.dV = false;
            t.setClipRect(a.fW, 0, 0, d.screenWidth, d.screenHeight);
            a.a(l.wf, a.fW);
        }

        if (i == 5) {

            int iInputMsg = a.D;
            switch (iInputMsg) {
                case 1:
                    b.R(ag.getBackNavigationState());
                    b.N(12);
                    break;

                case 5:
                    tryEnterStage(l.wf, a.mk);
                    break;

                case 1133:
                case 1134:
                case 1135:
                case 1136:
                case 1137:
                    // Input IDs 1133..1137 map to stages 0..4.
                    a.mk = iInputMsg - 1133;
                    a.dT = true;
                    showVenueInfo(a.mk);
                    break;

                default:
                    break;
            }

        }

        if (i == 2) {

            f.drawLayersUntilModal();
            if (aj.hasQueuedMsgBoxes()) {
                aj.handleMenuInput();
            }
            else {
                if (a.dN == null || (a.dN != null && a.dN.fU())) {
                    if(a.dV){
                        a.a(5, 1133 + a.io);
                        a.dV = false;
                    }
                    handleStageNav();
                }
            }
            if (a.dM != null) {
                a.dM.dC(t.xO);
            }

            if(a.dN != null)
                a.dN.dC(t.xO);

            if(a.dR)
                a.dQ.dk(t.xO);

            if(a.dP)
                f.g(28, 2, (t.xQ%800)>=300);
        }
        if (i == 3) {
            paintBackground(t.xw);
            f.clearGuiLayerStack();
            if (aj.hasQueuedMsgBoxes()) {
                e.b(a.mr[a.mw], a.mq[a.mw], a.io);
            }
        }
        if (i == 4) {
            if (a.dN != null) a.dN.fK();
            f.setAllLayersState(false);
        }
    }

    /**
     * Adds the value of the cards each player still holds to the player's score
     * at the end of a round. In team mode the winner's partner gets the same score.
     */
    public static void updateScores() {
        ah.logLine("gamestate_debriefing_tally.h:1149:Score_UpdateScore()");

        int iWinnerIndex = a.hr.LD;
        ah.logLine("gamestate_debriefing_tally.h:1152:Default winner: "+iWinnerIndex);
        for(int iX = 0; iX < 4; iX++)
        {
            if(a.hr.equals(a.hP[iX]))
            {
                ah.logLine("gamestate_debriefing_tally.h:1157:Found winner: "+iX);
                iWinnerIndex = iX;
                break;
            }
        }

        // The winner's entry in a.ek is taken before any hand values are added.
        a.ek[iWinnerIndex] = a.ei[iWinnerIndex];

        int iWinningPlayerScore = a.ei[0];

        for(int iX = 0; iX < 4; iX++){

            a.dW[iX] = a.ei[iX];
            a.ej[iX] = a.ei[iX];

        }

        if(l.wh == 2)
        {
            // Seats 0 and 2 are partners, as are 1 and 3: a winner in seat 0 gives a.em 2, 2 gives
            // 0, 1 gives 3, and 3 gives 1.
            if(iWinnerIndex % 2 == 0)
                if(iWinnerIndex == 0)
                    a.em = 2;
                else
                    a.em = 0;
            else
                if(iWinnerIndex == 1)
                    a.em = 3;
                else
                    a.em = 1;

            a.ei[a.em] = a.ei[iWinnerIndex];
        }

        ah.logLine("gamestate_debriefing_tally.h:1187:...adding score (Winner:" + iWinnerIndex + ")");
        for(int iPlayer = 0; iPlayer < 4; iPlayer++)
        {
           ah.logLine("gamestate_debriefing_tally.h:1222::::player " + iPlayer + " ...");

           ah.logLine("gamestate_debriefing_tally.h:1224::::CardList size " + a.hL[iPlayer].eu());
           z curLink = a.hL[iPlayer].vM;
           while(curLink != null)
           {
              ah.logLine("gamestate_debriefing_tally.h:1228:...checking card...");
              ah.logLine("gamestate_debriefing_tally.h:1230:...adding score for card of type " + curLink.xh);
              // Each card left in the hand adds its cardScore plus 1. A hand of a 7 and a type 13
              // adds 8 + 51 = 59.
              a.ei[iPlayer] += cardScore(curLink.xh);
              a.ei[iPlayer]++;
              ah.logLine("gamestate_debriefing_tally.h:1234:...score of player: " + a.ei[iPlayer]);
              curLink = curLink.MI;
           }

           a.ek[iPlayer] = a.ei[iPlayer];
        }

        // The partner is set to the winner's score again after the hands were counted, so both
        // always end equal.
        if(l.wh == 2)
            a.ei[a.em] = a.ei[iWinnerIndex];
    }

    /**
     * Processes the virtual keyboard of the name entry screen: typed keys, the
     * enter key once 3 or more characters are typed, and the delete key.
     */
    static void processNameEntry() {
        int iButton = e.pollInputBox();

        if (iButton != -1) {
            aj.handleKeyboardKey(6 + iButton);
            ag.a(17, 3, -1, aj.getNameText());
            if (a.nO != null && a.nO.length() != 0) {
                e.c(17, 41, true);
            }
            if (a.nO != null && a.nO.length() >= 3) {
                e.c(0, 3, true);
            }
        } else if (t.xY == 10 && a.nO != null && a.nO.length() >= 3) {
            aj.handleKeyboardKey(39);
        }
        if (t.xY == -9) {
            if (a.nN.length() > 0 || !a.ir) {
                aj.handleKeyboardKey(37);
                if (!f.S(17, 41)) {
                    a.a(14, false);
                }
                ag.a(17, 3, -1, aj.getNameText());
                if (a.nO != null && a.nO.length() == 0) {
                    f.h(17, 41, true);
                }
                if (a.nO != null && a.nO.length() < 3) {
                    f.h(0, 3, true);
                }
            }
        } else {
            a.g(17, 3, -1);
        }
        // The key is consumed so it acts only once. updateNameEntry sets -9999 to ignore input
        // while a message box is open.
        t.xY = -1;
    }

    /**
     * Draws the black overlay that fades in after the first 3 seconds of the transition.
     */
    public static void drawFade() {

        int iFade;

        // The fade only starts after a.hV reaches 3000. a.hV 3500 gives alpha 255 * 500 / 1000 =
        // 127 (0x7F000000), and 4000 gives 255. updateRoundEndTransition caps a.hV at 4000, which
        // keeps alpha within the top byte.
        iFade = a.hV - 3000;

        f.initLayerPosition(41);

        if (iFade >= 0) {
            int iAlpha = 255 * iFade / 1000;
            ac.cacheTile(((iAlpha << 24) & 0xFF000000));
            ac.drawTiledRegion(t.xw, 0, 0, d.screenWidth, d.screenHeight);
        }

    }

    /**
     * Initializes the menu from a menu zone of a GUI layer: layout direction,
     * center, spacing, the scroll buttons and the list of item elements.
     *
     * @param iGuiLayer Layer index of the zone
     * @param iZoneIndex Element index of the zone
     */
    static void initMenuFromZone(int iGuiLayer, int iZoneIndex) {

        if (f.O(iGuiLayer, iZoneIndex) != 100) {
            ah.assertCondition(false,
                "menu_InitMenuFromMenuZone() : Elem " + iZoneIndex +
                " of GUI layer " + iGuiLayer + " is not a Menu Zone" +
                " (it's of type " + f.O(iGuiLayer, iZoneIndex) + ")");
        }

        a.q = iGuiLayer;
        a.r = iZoneIndex;

        a.d_2 = f.h(iGuiLayer, iZoneIndex, 7);
        a.e_2 = 0;
        a.g = 0;

        // Zone centre: top + height / 2 and left + width / 2.
        a.k = f.i(iGuiLayer, iZoneIndex, 3) + (f.i(iGuiLayer, iZoneIndex, 6)/2);
        a.j_2 = f.i(iGuiLayer, iZoneIndex, 2) + (f.i(iGuiLayer, iZoneIndex, 5)/2);

        if(a.d_2)
            a.l_2 = f.i(iGuiLayer, iZoneIndex, 8);
        else
            a.m = f.i(iGuiLayer, iZoneIndex, 8);
        a.u_2 = -1;

        short elemID = f.i(iGuiLayer, iZoneIndex, 9);
        short elemID2 = f.i(iGuiLayer, iZoneIndex, 10);

        int nElem = f.getLayerElementCount(a.q);
        a.s = -1;
        a.t_2 = -1;
        a.f_2 = 0;
        int[] buffer = new int[15];
        // Only type 6 elements after the zone count. The two scroll IDs are taken out and the rest
        // become item slots, hidden here; the buffer holds at most 15, as addMenuItem allows.
        for(int currElem = a.r + 1; currElem < nElem; currElem++){
            if(f.O(a.q, currElem) == 6)
            {
                short v = f.i(a.q, currElem, 1);
                if (v == elemID){
                    a.s = currElem;
                }
                else
                if (v == elemID2){
                    a.t_2 = currElem;
                }
                else{
                    buffer[a.f_2] = currElem;
                    e.e(a.q, currElem, false);
                    a.f_2++;
                }
            }
        }

        a.o = new int[a.f_2];
        System.arraycopy(buffer, 0, a.o, 0, a.f_2);
    }

    /**
     * Drives the achievements screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateAchievements(int i) {

        if (i == 0) {

            ag.il();

            a.lz = 0;
        }

        if (i == 1) {
            ag.il();
            a.lz = 0;
        }

        if (i == 2) {
            f.updateLayerAnimations(59);
            a.N();
        }

        if (i == 5) {

            int iInputMsg = a.D;
            ah.logLine("gamestate_achievements.h:77:iInputMsg : "+iInputMsg);
            switch (iInputMsg) {

            case 1:
                b.X(ag.getBackNavigationState());
                break;

            case 1980: case 1981: case 1982: case 1983: case 1984:
            case 1985: case 1986: case 1987: case 1988: case 1989:
            case 1990: case 1991: case 1992: case 1993: case 1994:
            case 1995: case 1996: case 1997: case 1998: case 1999:
            case 2000: case 2001: case 2002: case 2003: case 2004:
            case 2005: case 2006: case 2007: case 2008: case 2009:
            case 2010: case 2011: case 2012: case 2013: case 2014:
            case 2015: case 2016: case 2017: case 2018: case 2019:
            case 2020:
                // IDs 1980..2020 map to rows 0..40.
                ag.highlightAchievementRow(iInputMsg - 1980);
                e.aN(0);
                a.a(16, false);
                break;

            default:
                break;
            }

        }

        if (i == 3) {

            b.av();

            f.clearGuiLayerStack();

            int iScroll = -f.i(59, 1, 17);

            for(int iSD = 0; iSD < a.fQ; iSD++)
            {
                 int iSY = a.fP+ (iSD)*(a.fN+a.fR);
                 // Highlights dot a.lz / (30 / a.fQ). With 3 dots, a.lz 0..9 lights dot 0.
                 if(a.lz/(30/a.fQ) == iSD)
                     a.gn[10].d(t.xw, 34, a.fO, iSY, 0);
                 else
                     a.gn[10].d(t.xw, 42, a.fO, iSY, 0);
            }
            if(iScroll > 0){
                f.f(59, 6, true);
            }else{
                f.f(59, 6, false);
            }
            // At a scroll of 3080 the list is at its end and the down arrow hides.
            if(iScroll >= 3080)
            {
                f.f(59, 5, false);
            }else{
                f.f(59, 5, true);
            }
        }

        if (i == 4) {
            e.e(14, 19, true);
        }

    }

    /**
     * Clears the flags of the card fly-in effect.
     */
    public static void clearPendingFlags() {
        if (a.gk)
            a.gk = false;
        if (a.gl)
            a.gl = false;
    }

    /**
     * Returns the stored best score for a stage of a venue.
     *
     * @param kiVenue Venue index
     * @param kiStage Stage index within the venue
     */
    static int getVenueHighScore(int kiVenue, int kiStage) {

        // Five stages per venue: venue 2, stage 3 is stored at record a.kC + 13.
        int qValue = e.getRecordValue(a.kC + (kiVenue * 5 + kiStage));

        return qValue;
    }

    /**
     * Stops the turn timer by setting it to zero.
     */
    static void disableTurnMatch() {

        ah.logLine("cGame_Match.h:3680:-- Turn match DISABLED");

        a.fo = 0;
    }

    /**
     * Returns true while the card fly-in effect is running.
     */
    public static final boolean isTurnBusy() {
        return (a.gk == true);
    }

    /**
     * Moves the local player's card selection to the previous or next card in
     * the hand according to the pressed key.
     *
     * @param bOnlyOnOtherTurn If true, nothing happens while it is the local player's turn
     */
    static void moveSelectedCard(boolean bOnlyOnOtherTurn) {
        y pPlayer;
        z pPrevA;

        if (l.vU == 3) return;
        if(a.gL != 0 || !bOnlyOnOtherTurn)
        {
            pPlayer = a.hP[0];

            if (a.il == -1 && pPlayer.LR != -1) {

                pPrevA = pPlayer.LA.cu(pPlayer.LR);
                if(e.isDeviceClassG() && pPlayer.LR >= 0)
                {
                    if(pPlayer.LR > 0)
                    {
                        // Class G steps back through MH; at LR 0 it wraps to vN. Class F steps
                        // forward through MI; at the last index it wraps to vM.
                        pPlayer.e(pPrevA.MH);
                        pPrevA.MH.MY = 1;
                    }
                    else
                    {
                        pPlayer.e(pPlayer.LA.vN);
                        pPlayer.LA.vN.MY = 1;
                    }
                }
                else
                {
                    if(e.isDeviceClassF() && pPlayer.LR <= pPlayer.LA.eu()-1)
                    {
                        if(pPlayer.LR < pPlayer.LA.eu()-1)
                        {
                            pPlayer.e(pPrevA.MI);
                            pPrevA.MI.MY = 1;
                        }
                        else
                        {
                            pPlayer.e(pPlayer.LA.vM);
                            pPlayer.LA.vM.MY = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the 12 fly-in slots with random positions, three per group, each
     * group with its own random start delay.
     */
    static void prepareCardSlots() {

        int iRandomCardRow = 0;
        int iCardIndex = 0;
        int iSlotNum = 0;
        int iY = 0;
        int iStartTimer = 0;

        a.gi = 0;
        a.gj = 0;
        clearCardSlots();
        for (int iLoop = 0; iLoop < 4; iLoop++) {

            // Group g waits a random delay between g*100 and g*100+100, so the four groups start
            // one after another.
            iStartTimer = ah.randomRange(iLoop * 100, iLoop * 100 + 100);
            for (int iRows = 0; iRows < 3; iRows++) {

                a.gh[iLoop + iRows * 3] = iStartTimer;
            }
            iCardIndex = 0;
            // Draws until three different positions are taken in this group. This needs at least 3
            // positions per group (a.gg), or the loop never ends. clearCardSlots() above must run
            // first so isCardUsed sees no leftovers.
            do {
                iRandomCardRow = ah.randomRange(0, (a.gg-1));
                if (isCardUsed(iLoop, iRandomCardRow)) {
                    continue;
                }

                a.gf[iCardIndex + iLoop * 3] = iRandomCardRow;

                int iX = getCardType(iLoop, iRandomCardRow);
                iY = getCardY(iLoop, iRandomCardRow);
                a.ge[iSlotNum].aP(a.gd, 1);
                a.ge[iSlotNum].aO(d.halfScreenWidth + iX, d.halfScreenHeight + iY);
                iSlotNum++;
                iCardIndex++;
                a.gj++;
            } while (iCardIndex < 3);
        }
    }

    /**
     * Returns the points the local player earned in the stage, or the forced
     * value set by the cheat screen.
     */
    static int getStagePoints() {

        ah.logLine("gamestate_debriefing_tally.h:1417:tally_getStagePoints() - s_cheats_result_order:" + a.dy);
        // A value set by the cheat screen (anything above -1) replaces the computed points.
        if (a.dy > -1) {
            int result;
            result = a.dy;
            ah.logLine("gamestate_debriefing_tally.h:1420:tally_getStagePoints    result: " + result);
            return result;
        }

        if (l.vX == 6)
            return (a.ea[0]);

        if (l.vX == 7)
            return (a.ea[0]);

        if (l.vX == 11)
            return (a.ea[0] + a.cL * a.cQ[8]);

        // The bonus comes from a.mf by the local place a.dX[0], which starts at 1. In mode 1,
        // place 1 reads a.mf[7] and place 4 reads a.mf[10].
        if (l.vX == 1)
            return (a.ea[0] + a.ec + a.mf[7 + a.dX[0] - 1]);

        if (l.vX == 2) {
            // In mode 2 places are paired by team: places 1 and 2 read a.mf[7], places 3 and 4
            // read a.mf[8].
            return (a.ea[0] + a.ec + a.mf[7 +((a.dX[0] - 1) >> 1)]);
        }

        if (l.vX == 3) {
            ah.logLine("gamestate_debriefing_tally.h:1436: won elimination as s_result_score[0] = "+a.ea[0]+"s_turn_score "+a.ec);
            return (a.ea[0] + a.ec + a.mf[3 + a.dX[0] - 1]);
        }

        return (a.ea[0] + a.ec + a.mf[3 + a.dX[0] - 1]);

    }

    /**
     * Allocates and initializes the arrays of the card fly-in effect.
     */
    static void initCardArrays() {

        a.gd = -1;
        a.gc = new int[4][];
        for (int iCardIndex = 0; iCardIndex < 4; iCardIndex++) {
            a.gc[iCardIndex] = a.gn[71].bV(20 + iCardIndex);
        }
        // Each row holds x,y pairs, so the position count is half its length. A row of 16 values
        // gives 8 positions.
        a.gg = a.gc[0].length / 2;
        a.ge = new x[12];
        for (int iSlotNum = 0; iSlotNum < 12; iSlotNum++) {
            a.ge[iSlotNum] = new x();
            a.ge[iSlotNum].a(a.gn[71]);
            a.ge[iSlotNum].aP(-1, -1);
        }
        a.gf = new int[12];
        a.gh = new int[12];
        a.gk = false;
        a.gl = false;
    }

    /**
     * Called when a menu element is clicked. Scroll buttons scroll the menu;
     * an item click is recorded as the current selection.
     *
     * @param _iButtonGuiID GUI element ID that was clicked
     */
    static void handleMenuClick(int _iButtonGuiID) {
        ah.logLine("cGame_Menu.h:330:menu_processClick() - _iButtonGuiID:" + _iButtonGuiID);
        a.u_2 = -1;
        if (_iButtonGuiID == a.s) {
            scrollItemsUp();
        }
        else if(_iButtonGuiID == a.t_2)
        {
            scrollItemsDown();
        }
        else
            for (int i = a.g; i < a.g+a.f_2; i++) {
                // Slots hold the visible items from a.g on, so item i is slot i - a.g.
                if (_iButtonGuiID == a.o[i - a.g]) {
                    ah.logLine("cGame_Menu.h:350:Clicked item " + i);
                    a.u_2 = a.o[i - a.g];
                }
            }
    }

    /**
     * Returns true while the turn timer is counting down or in its cooldown.
     */
    static boolean isTimerActive() {

        return (a.fo != 0);
    }

    /**
     * Returns true when none of the gameplay animation sprites is playing.
     */
    public static boolean allButtonsIdle() {

        return (a.gO.fM() < 0) && (a.ii.fM() < 0) && (a.hK.fM() < 0)
                && (a.gQ.fM() < 0)
                && (a.hD[0].fM() < 0)
                && (a.hD[1].fM() < 0)
                && (a.hD[2].fM() < 0)
                && (a.hD[3].fM() < 0)
                && (a.gZ.fM() < 0);
    }

    /**
     * Advances the transition timer and ends the match once it reaches 800 ms.
     */
    public static void updateTransition() {
        a.hV += t.xO;

        // The cap at 800 keeps drawFadeOverlay at full black while the match is ended. e.dx() runs
        // on every path; only a lost match in l.eN() mode also sets a.fa, which makes the next
        // startMatch rebuild the piles.
        if (a.hV > 800) {
            a.hV = 800;
            if (l.eN()) {
                if (checkWinCondition()) {
                    e.dx();
                } else {
                    a.fa = true;
                    e.dx();
                }
            } else {
                e.dx();
            }
        }
    }

    /**
     * Draws the gameplay background into the back buffer: venue background,
     * draw pile and the player panels that need a redraw.
     */
    public static void renderGameplay() {

        a.t(5);
        if (!a.fd && (!a.fg || a.fJ != t.xO))
        {
            e.e(32, 2, false);
            if (a.il == 9) {
                e.e(32, 2, true);
            }
        }
        else
        {
            a.gn[a.fv].cn(a.fw);

            if(a.hs && a.fh == false)
            {
                // draw the background around the centre 150x150 area only
                t.setClipRect(a.fW, 0, 0, d.screenWidth, d.halfScreenHeight - 75);
                a.gn[a.fv].d(a.fW, 0, 0, 0, 0);

                t.setClipRect(a.fW, 0, d.halfScreenHeight + 75, d.screenWidth, d.halfScreenHeight - 75);
                a.gn[a.fv].d(a.fW, 0, 0, 0, 0);

                t.setClipRect(a.fW, 0, d.halfScreenHeight - 75, d.halfScreenWidth - 75, 150);
                a.gn[a.fv].d(a.fW, 0, 0, 0, 0);

                t.setClipRect(a.fW, d.halfScreenWidth + 75, d.halfScreenHeight - 75, d.halfScreenWidth - 75, 150);
                a.gn[a.fv].d(a.fW, 0, 0, 0, 0);

                t.setClipRect(a.fW, 0, 0, d.screenWidth, d.screenHeight);

            }
            else
            {
               a.gn[a.fv].d(a.fW, 0, 0, 0, 0);
            }
            e.e(32, 2, true);
            a.a(a.fW, 10, 21, 0, 0);
            e.e(32, 2, false);
            t.xw = a.fW;
            a.hM.ez();
            for (z pPrevA = a.hM.vM; pPrevA != null; pPrevA = pPrevA.MI) {
                pPrevA.A(a.hM.vS, -1, -1);
            }
            t.xw = null;
            ae.n(null);
        }
        for (int i = 0; i < 4; i++) {
            if(a.hP[i].LC == 2)
                continue;
            if(a.fd || a.fk[i] ||(a.fg == true && a.fJ == t.xO))
            {

                a.gn[86].cn(a.fw);
                switch (a.hP[i].LD) {
                case 0:
                    if(i == a.gL)
                        a.gn[86].d(a.fW, 4+a.hP[i].LD, d.halfScreenWidth, d.screenHeight, 0);
                    else
                        a.gn[86].d(a.fW, 0+a.hP[i].LD, d.halfScreenWidth, d.screenHeight, 0);
                    break;
                case 1:
                    if(i == a.gL)
                        a.gn[86].d(a.fW, 4+a.hP[i].LD, 0, d.halfScreenHeight, 0);
                    else
                        a.gn[86].d(a.fW, 0+a.hP[i].LD, 0, d.halfScreenHeight, 0);
                    break;
                case 2:
                    if(i == a.gL)
                        a.gn[86].d(a.fW, 4+a.hP[i].LD, d.halfScreenWidth, 0, 0);
                    else
                        a.gn[86].d(a.fW, 0+a.hP[i].LD, d.halfScreenWidth, 0, 0);
                    break;
                case 3:
                    if(i == a.gL)
                        a.gn[86].d(a.fW, 4+a.hP[i].LD, d.screenWidth, d.halfScreenHeight, 0);
                    else
                        a.gn[86].d(a.fW, 0+a.hP[i].LD, d.screenWidth, d.halfScreenHeight, 0);
                    break;
                default:
                    break;
                }

                a.hP[i].n(false);
            }
        }

        if(!a.fg)
        {
            int switcher = 0;
            if (a.fe) {
                switcher = 1;
                for (int u = 0; u < 4; u++) {
                    if(a.hP[u].LC == 2)
                        continue;
                    if(a.hP[u].Mt)
                    {
                        a.a(a.fW, u);

                        if(a.hs == false)
                           a.a(a.fW, a.lF[10][13+u], 10, 13+u, false, 0, 0);

                        if(a.hs == true)
                            a.fi = false;
                        t.xw = a.fW;
                        drawPlayerPanel(u);
                        t.xw = null;
                        ae.n(null);
                    }

                }
            }
            else {
                if (a.fk[a.gL]) {
                    int num_alive = 0;
                    for(int cha = 0; cha < a.hP.length; ++cha)
                    {
                        if(a.hP[cha].LA.vO > 0)
                        {
                            ++num_alive;
                        }
                    }
                    int prevPlayer = a.gL;
                    if(num_alive > 2)
                    {
                        // With more than two players still holding cards, the search steps back
                        // over empty hands, wrapping from 0 to 3.
                        do
                        {
                            if(--prevPlayer < 0)
                                prevPlayer = 3;
                        }
                        while(a.hP[prevPlayer].LA.vO == 0);
                    }
                    a.fk[prevPlayer] = true;
                    if(a.ff == -1)
                    {
                        if(--prevPlayer < 0)
                            prevPlayer = 3;
                        a.fk[prevPlayer] = true;
                    }
                } else
                if(a.ff != -1)
                {
                    // Wraps seat 0 to seat 3.
                    byte prevPlayer = (byte)(a.ff-1);
                    if(prevPlayer < 0)
                        prevPlayer = 3;
                    a.fk[prevPlayer] = true;
                    a.ff = -1;
                }

                for (int u = 0; u < 4; u++) {
                    if(a.hP[u].LC == 2)
                        continue;
                    if(a.hP[u].Mt == true && (a.fk[u] || a.fd))
                    {
                        a.fk[u] = false;
                        a.a(a.fW, u);

                        if(!a.hs)
                            a.a(a.fW, a.lF[10][13+u], 10, 13+u, false, 0, 0);
                        else switcher = 1;
                        a.fi = false;
                        t.xw = a.fW;

                        drawPlayerPanel(u);
                        t.xw = null;
                        ae.n(null);
                    }
                }

            }
            if(a.hs && switcher != 0)
            {
                for (int u = 0; u < 4; u++) {
                    if(a.hP[u].LC == 2)
                        continue;
                    if(a.hP[u].Mt == true)
                    {
                        a.a(a.fW, a.lF[10][13+u], 10, 13+u, false, 0, 0);
                        f.g(10,13+u,false);
                    }
                }
            }
        }

        if(a.hs)
        {
            for (int u = 0; u < 4; u++) {
                if(a.hP[u].LC == 2)
                    continue;
                if(a.hP[u].Mt == true && a.fI == 0)
                {
                    a.a(a.fW, a.lF[10][13+u], 10, 13+u, false, 0, 0);
                }
            }
        }

        a.fe = false;
        a.fi = true;
        a.L();
        a.u(5);

        a.t(6);
        a.u(6);
        a.fd = false;
        a.fg = false;

        if(a.hs)
            a.fk = new boolean[]{false,false,false,false};
        paintBackground(t.xw);
    }


    /**
     * Maps an effect ID to the animation used by the card fly-in effect,
     * or -1 when the ID has none.
     *
     * @param iState Effect ID
     */
    static final int mapGuiIdToFlag(int iState) {

        switch (iState) {

        case 10:
        case 11:
        case 12:
                return 2;

        case 13:
        case 14:
                return 0;

        case 1982:
        case 1983:
                return 1;

        default:
                return -1;

        }

    }

    /**
     * Returns true when the local player has won the current campaign match.
     * Sets the result marker when the local player lost.
     */
    public static boolean checkMatchOver() {

        if(l.eF() != 1){
            return false;
        }

        boolean bMatchIsOver = true;

        if (l.eN()) {
            int iResult = getCurrentTurnState();
            // eF() != 1 was handled above, so only campaign matches get here. l.wg = 10000 marks a
            // loss.
            if(iResult == 0) {
                bMatchIsOver = true;
            }
            else if(iResult == 5) {
                l.wg = 10000;
                bMatchIsOver = false;
            }
            else {
                bMatchIsOver = false;
            }
        }
        else if (l.eM()) {

            for (int i = 1; i < 4; i++) {
                if(a.ei[i] < a.eh) {
                    bMatchIsOver = false;
                }
            }

            if(a.ei[0] >= a.eh) {
                bMatchIsOver = false;
                l.wg = 10000;
            }

        }
        else {

            if (l.wh != 2) {
                for( int i = 1; i < 4; i++)
                {
                    // Outside team mode the local player wins only if every active opponent has a
                    // lower score. A tie is a loss.
                    if(a.hP[i].LC!=2 && a.ei[i] >= a.ei[0]) {
                        return false;
                    }
                }
                return bMatchIsOver;
            }

            if(a.ei[0] < a.eh) {
                bMatchIsOver = false;
            }
            if(a.ei[1] >= a.eh)
            {
                bMatchIsOver = false;
                l.wg = 10000;
            }
        }
        return bMatchIsOver;
    }

    /**
     * Returns false when the entry's row is too short for the data its type needs.
     *
     * @param iEvent Entry index
     * @param pSet The entry table
     */
    public static boolean hasRoomForEntry(int iEvent, int[][] pSet) {
        // Column 2 holds the entry type. A row needs at least a.gs[type] + 2 values; shorter rows
        // are rejected before their data is read.
        if (a.gs[pSet[iEvent][2]] + 2 > pSet[iEvent].length)
            return false;

        return true;
    }

    /**
     * Clears the load flag, palette and options of a sprite slot.
     *
     * @param iPlayerSlot Sprite ID to clear
     */
    static final void clearPlayerSlot(int iPlayerSlot) {

        a.gp[iPlayerSlot] = false;
        a.gq[iPlayerSlot] = 0;

        a.gr[iPlayerSlot] = 0;

    }

    /**
     * Starts the selected stage if the player has enough tickets to pay for it;
     * otherwise shows a notice.
     *
     * @param iSelectedVenue Selected venue index
     * @param iSelectedStage Selected stage index within the venue
     */
    static void tryEnterStage(int iSelectedVenue, int iSelectedStage) {
        // Column 17 holds the entry cost. It is deducted and saved before the stage starts.
        if(a.mX >= a.mc[iSelectedVenue][iSelectedStage][17])
        {
            a.mX-= a.mc[iSelectedVenue][iSelectedStage][17];
            e.setRecordValue(a.kD, a.mX);
            ag.refreshDisplay();
            ah.logLine("gamestate_debriefing_tally.h:2908:Proceeding to gameplay: Venue:" + iSelectedVenue + ", stage " + a.mk);
            l.aB(iSelectedVenue, iSelectedStage);
            l.cy(1);
            if(a.mc[iSelectedVenue][iSelectedStage][0] == 1)
            {
                a.cY = true;
                l.we = 2;
            }
            else
                l.we = 4;
            a.mk = iSelectedStage;
            l.wf = iSelectedVenue;

            if(!b.D(0))
                b.w(0);
            else
                a.G();
        }
        else
        {

            aj.showMessage(0, f.getText(269));

            ah.logLine("gamestate_debriefing_tally.h:2972:NOT ENOUGH MONEY!");
        }
    }

    /**
     * Returns the index of the row whose first two values match, or -1.
     *
     * @param iController Value expected in column 0
     * @param iRow Value expected in column 1
     * @param pKeySets Table to search in
     */
    public static int findRowIndex(int iController, int iRow, int[][] pKeySets) {
        for (int iIndex = 0; iIndex < pKeySets.length; iIndex++) {
            // Returns the first matching row.
            if(!(pKeySets[iIndex][1] == iRow && pKeySets[iIndex][0] == iController))
                continue;
            return iIndex;
        }

        return -1;
    }

    /**
     * Moves the tally to the next score line, or to the total once all lines are shown.
     */
    static void advanceTally() {

        // Modes 6 and 7 have a single line and go straight to the total. The others show lines 0
        // and 1 first.
        if (l.vX == 6) {
            setTallyStep(8);
        }
        else if (l.vX == 7) {
            setTallyStep(8);
        }
        else if (l.vX == 11) {
            if(a.eN == 1){
                setTallyStep(8);
            }
            else{
                a.eN++;
                setTallyStep(4);
            }
        }
        else {
            if(a.eN == 1){
                setTallyStep(8);
            }
            else
            {
                a.eN++;
                setTallyStep(4);
            }
        }
    }

    /**
     * Puts the turn timer into its short cooldown after it expired.
     */
    static void setTimerNegative() {

        a.fo = -1500;
    }

    /**
     * Debug helper that overrides the values of the current board or hand
     * with random ones.
     *
     * @param bTileDoesntMove If true, the first value is replaced with a random one
     * @param bDontShuffleCards If true, the second value is replaced with a random one
     */
    public static void applyVenueBonus(boolean bTileDoesntMove, boolean bDontShuffleCards) {
        // Both random values are drawn once, so every entry changed below gets the same values.
        int iTokenAmount = ah.randomRange(1,10);
        int iColorAmount = ah.randomRange(0,5);

        switch (l.vX) {

        case 6:

            if(a.bE != null){
                for(int i = 0; i < a.bE.length; i++)
                {
                    aj.J(i, bTileDoesntMove?iTokenAmount:a.bE[i][4], bDontShuffleCards?iColorAmount:a.bE[i][5]);
                }
            }
            break;

        case 7:
            if (a.bX != null) {

                for (int i = 0; i < a.bX.length; i++) {
                    aj.H(i, bTileDoesntMove?iTokenAmount:a.bX[i][4], bDontShuffleCards?iColorAmount:a.bX[i][5]);

                }
            }
            break;

        case 11:

            if (a.cx != null) {
                for (int i = 0; i < a.cx.length; i++) {

                    ag.D(i, bTileDoesntMove?iTokenAmount:a.cx[i][4], bDontShuffleCards?iColorAmount:a.cx[i][5]);

                }
            }
            if (a.cA != null) {
                int iCurrentIndex = a.cE - 1;
                ag.C(iCurrentIndex, bTileDoesntMove?iTokenAmount:a.cA[iCurrentIndex][4], bDontShuffleCards?iColorAmount:a.cA[iCurrentIndex][5]);

            }
            break;

        default:
            if(a.hP[0] != null){
                z curLink = a.hP[0].LA.vM;
                while(curLink != null)
                {
                    if(bTileDoesntMove)
                        curLink.xh = iTokenAmount;
                    else
                        curLink.MJ = a.gK;
                    curLink = curLink.MI;
                }
            }

            break;
        }
    }

    /**
     * Parses the number that follows the first character of a string (e.g. "k12" -> 12).
     *
     * @param pStr String to parse
     */
	public static final int parseIdSuffix(String pStr) {

        // Throws NumberFormatException if the rest is not a number, and
        // StringIndexOutOfBoundsException for an empty string.
        return Integer.parseInt(pStr.substring(1));
    }

    /**
     * Handles key input on the stage select screen: moves the selection between
     * stages, confirms, or goes back.
     */
    static void handleStageNav() {
        int key = ah.getLowestPressedKey();
        switch(key)
        {
            case 3:
            case 10:
                // a.io stays within 0 .. a.dO.length - 1, so 1133 + a.io is always a valid stage
                // input ID.
                if(a.io > 0)
                {
                    a.io--;
                    a.a(16,false);
                    a.a(5, 1133+a.io);
                }
            break;
            case 4:
            case 12:
                if(a.io < a.dO.length-1)
                {
                    a.io++;
                    a.a(16,false);
                    a.a(5, 1133+a.io);
                }
            break;
            case 5:
            case 11:
                a.a(5, 1133+a.io);
                if(!f.R(l.wf, a.io))
                {
                    a.a(13,false);
                }
            break;
            case 19:
                a.e(0, 5, 5);
            break;
            default:
            break;
        }
    }

    /**
     * Positions and shows the menu items of the visible page, refreshes them and
     * sets the initial focus.
     */
    static void layoutMenuEntries() {
        // Never shows more slots than there are items.
        a.f_2 = a.e_2 < a.f_2 ? a.e_2 : a.f_2;
        if (a.d_2) {
            if(a.f_2 == 0)
                a.i_2 = a.k;
            else
                a.i_2 = a.k - (((a.f_2 - 1) * a.l_2) / 2);
        }
        else
        {
            if (a.f_2 == 0)
                a.h = a.j_2;
            else
                a.h = a.j_2 - (((a.f_2 - 1) * a.m) / 2);
        }

        int modifD = a.d_2 ? a.i_2 : a.h;
        for (int i = 0; i < a.f_2; i++) {
            if (a.d_2) {
                f.d(a.q, a.o[i], 2, a.j_2);
                f.d(a.q, a.o[i], 3, modifD);
                modifD += a.l_2;
            } else {

                f.d(a.q, a.o[i], 2, modifD);
                f.d(a.q, a.o[i], 3, a.k);
                modifD += a.m;
            }
            e.e(a.q, a.o[i], true);
        }

        refreshMenuItems();
        if(a.x_2 == 8)
        {
            e.a(a.q,a.o,-1);
        }
        else if(a.v_3 == 17)
            e.a(a.q,a.o,1);
        else
            e.a(a.q,a.o,-2);
    }

    /**
     * Cheat helper that sets up the current stage so that the given challenge
     * result is reached, or that the stage is lost.
     *
     * @param ChallengeActive True to reach the challenge, false to lose
     * @param Challenge Challenge level
     */
    public static void applyStageSettings(boolean ChallengeActive, int Challenge) {

        int tokenAmount = ah.randomRange(1, 10);
        int tokenColors = ah.randomRange(0, 5);

        // Challenge 1, 2 and 3 read columns 27, 26 and 25: the 1, 2 and 3 star thresholds that
        // getTierForStage uses. The forced score therefore lands exactly on that tier.
        a.dy = ChallengeActive == true ? a.mc[l.wf][a.mk][28 - Challenge] : 0;
        switch (l.vX) {

            case 6:
                if (ChallengeActive)
                {
                    // A 4x4 board has 16 cells, so challenges 1, 2 and 3 set a.bK to 5, 6 and 8.
                    int boardSize = a.bP[0] * a.bP[1];
                    switch (Challenge) {
                        case 1:
                            a.bJ = 0;
                            a.bK = boardSize / 2 - 3;
                            break;
                        case 2:
                            a.bJ = 0;
                            a.bK = boardSize / 2 - 2;
                            break;
                        case 3:
                            a.bK = boardSize / 2;
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    a.bK = 0;
                    a.bJ = 0;
                }
                aj.bT(0,3);
                break;
            case 7:
                switch (Challenge) {
                    case 0:
                        a.ci = 0;
                        a.dx = 0;
                        a.ch = 0;
                        break;
                    case 1:
                        a.ci = 1500;
                        a.dx = 1500;
                        a.ch = 0;
                        break;
                    case 2:
                        a.ci = 2500;
                        a.dx = 2500;
                        a.ch = 0;
                        break;
                    case 3:
                        a.dx = 9000;
                        a.ci = 9000;
                        a.ch = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            {
                int maxCards = a.cQ[0] * a.cQ[1];
                for(int currCard = 0; currCard < maxCards; ++currCard)
                {
                    a.cx[currCard][6] = 3;
                }
                a.cI = ChallengeActive == true ? 20 * Challenge : 0;
                break;
            }
            default:
                if (a.hP == null)
                    break;
                int nType = 0;
                if(!ChallengeActive)
                {
                    for(int iPlayer = 1; iPlayer < a.hP.length; ++iPlayer){
                        if(a.hP[iPlayer] != null) {
                            int playerIndex = iPlayer;
                            if(l.vX == 2 && iPlayer == 2) {
                                a.hP[iPlayer].LX = nType;
                            } else {
                                a.hP[iPlayer].LX = 20;
                                a.hP[iPlayer].LA.vO = 0;
                            }
                        }
                        else{
                            ah.logLine("gamestate_cheat.h:294:player #"+iPlayer+" is null");
                        }
                    }
                    a.hP[0].LA.vO = 50;
                    a.dx = -200;
                    a.hP[0].LX = nType;
                    break;
                }
                switch(Challenge)
                {
                    case 1:
                        if(l.vX == 1){
                            a.dx = 50;
                            a.hP[0].LX = 1;
                        }
                        else
                        {
                            a.dx = 100;
                            a.hP[0].LX = 5;
                            if(l.vX == 2)
                                a.hP[2].LA.vO = 20;
                        }
                    break;
                    case 2:
                        if(l.vX == 1){
                            a.dx = 0;
                            a.hP[0].LX = 5;
                        }
                        else
                        {
                            if(l.vX == 2){
                                a.dx = 300;
                                a.hP[0].LX = 4;
                                a.hP[2].LA.vO = 20;
                                a.hP[2].LX = 0;
                                a.hP[3].LA.vO = 1;
                            }
                            else
                            {
                                a.dx = 400;
                                a.hP[0].LX = 7;
                            }
                        }
                    break;
                    case 3:
                        a.dx = 800;
                        a.hP[0].LX = 12;
                    break;
                    default:
                    break;
                }
                a.hP[0].LA.vO = 0;
            break;
        }
    }

    /**
     * Shows or hides a player's HUD panel.
     */
    static void setPlayerPanelVisible(int PlayerIdx, boolean bFlag) {
        a.hP[PlayerIdx].Mt = bFlag;
        f.g(10, 13+PlayerIdx, bFlag);

    }

    /**
     * Ends the stage once: remembers the current state and switches to state 17.
     */
    static void finishStage() {

        // Runs once per stage; returnFromStageEnd() clears a.eX again.
        if(a.eX != true){
            a.eX = true;
            a.df = true;
            a.fH = a.v_3;
            b.R(17);
            e.aN(1);
            e.aN(0);

        }
    }

    /**
     * Drives the splash screen; a confirm key goes on to the main menu.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave)
     */
    public static void updateSplash(int i) {

        if (i == 0) {
            f.setAllLayersState(false);
            ag.eU(a.ow[0]);
            a.a(5, false);

            if (!a.dE) {
                a.dE = true;
                e.e(0, 1, false);
                ac.cacheTile(0x70000000);
                ac.drawTiledRegion(t.xw, 0, 0, d.screenWidth, d.screenHeight);
            }

        }

        if (i == 2) {
            f.drawLayersUntilModal();
            // Toggles every 512 ms on bit 9 of the clock.
            f.g(58, 8, (System.currentTimeMillis()&512) !=0);

            if(e.isDeviceClassC())
            {
                a.a(15,false);
                ag.im();
                ag.iq();
                b.X(a.x_2);

            }
        }

        if (i == 3) {
            a.s(2);

        }

        if (i == 4) {

            a.dE = false;

        }

    }

    /**
     * Handles key navigation through the current menu, scrolling it when the
     * focus leaves the visible items, and confirms the focused item.
     */
    static void navigateStages() {

        if(e.isDeviceClassE())
        {
            if(a.io < a.f_2-1)
            {
                int io = a.io;
                e.c(a.q,a.o);
                e.b(a.q,a.o);
                if(a.io == io)
                {
                    scrollItemsDown();
                    e.a(a.q,a.o,f.S(a.q,a.o[a.f_2-1])?a.io:a.f_2-1);
                }
            }
            else
            if(a.io == a.f_2-1)
            {
                scrollItemsDown();
                e.a(a.q,a.o,f.S(a.q,a.o[a.io])?a.io-1:a.io);
            }
        }
        else
        if(e.isDeviceClassD())
        {
            if(a.io > 0)
            {
                int io = a.io;
                e.f(a.q,a.o);
                e.b(a.q,a.o);
                if(a.io == io)
                {
                    scrollItemsUp();
                    e.a(a.q,a.o,f.S(a.q,a.o[0])?a.io:0);
                }
            }
            else
            if(a.io == 0)
            {
                scrollItemsUp();
                e.a(a.q,a.o,a.io);
            }
        }
        else
        if(e.isDeviceClassB() == true)
        {
            a.u_2 = a.o[a.io];
            a.e(a.q, 5, a.u_2);
            ah.resetInputState();
        }
    }

    /**
     * Marks all fly-in slots as empty.
     */
    static final void clearCardSlots() {

        for (int iCardSlot = 0; iCardSlot < a.gf.length; iCardSlot++) {
            a.gf[iCardSlot] = -1;
        }
    }

    /**
     * Ticks the turn timer. When it expires it enters its cooldown and flags
     * the expiry for this frame; the cooldown then counts back up to zero.
     */
    static void updateBonusTimer() {
        // a.fp is true only in the frame in which the countdown crosses zero, because it is
        // cleared again at the start of every tick.
        a.fp = false;
        if (a.fo > 0) {
            a.fo -= t.xO;
            // On expiry the timer jumps to -1500 rather than 0, so isTimerActive() stays true
            // through the cooldown. The else branch then counts the cooldown back up to 0 and
            // stops there.
            if (a.fo <= 0) {
                setTimerNegative();
                a.fp = true;
            }
        }
        else if (a.fo < 0) {
            a.fo += t.xO;
            if (a.fo >= 0) {
                a.fo = 0;
            }
        }

    }

    /**
     * Stops the gameplay animation sprites that finished playing and switches
     * the looping ones to their next animation.
     */
    public static void updateButtons() {

        af.s(0, 0, d.screenWidth, d.screenHeight);
        if (a.gG != 4 && a.gG != 0 && a.gG != 8
                && !a.gM && !a.hS && a.hW != 0) {

            if (a.hn)
                a.hn = false;
            if(a.gZ != null && a.gZ.fM() >= 0 && a.gZ.fU())
                a.gZ.aP(-1, -1);
            if(a.gO != null && a.gO.fM() >= 0 && a.gO.fU())
                a.gO.aP(-1, -1);
            if(a.ii != null && a.ii.fM() >= 0 && a.ii.fU())
                a.ii.aP(-1, -1);
            if(a.hK != null && a.hK.fM() >= 0 && a.hK.fU())
                a.hK.aP(-1, -1);
            if(a.hB != null && a.hB.fM() >= 0 && a.hB.fU())
                a.hB.aP(-1, -1);
            if(a.gR != null && a.gR.fM() >= 0 && a.gR.fU())
                a.gR.aP(-1, -1);
            if(a.fr != null && a.fr.fM() >= 0 && a.fr.fU())
                a.fr.aP(-1, -1);
            for(int i = 0; i < a.hD.length; i++)
            {
                if(a.hD[i].fM() >= 0 && a.hD[i].fU())
                {
                    if(a.hD[i].fM() == 0)
                        a.hD[i].aP(1 + i, 1);
                    else
                    {
                        a.hD[i].aP(-1, -1);
                        if(a.hP[i].LC == 0 && a.hs == false)
                        {
                            l.cw(4);
                            e.N(136, 1);
                        }
                    }
                }
            }
            if(a.gQ.fM() >= 0 && a.gQ.fU())
                a.gQ.aP(-1, -1);
            for(int i = 0; i < 6; i++)
            {
                if(a.gY[i].fM() >= 0 && a.gY[i].fU())
                    a.gY[i].aP(-1, -1);
            }

        } else {
            a.gM = false;

            if(a.gZ != null && a.gZ.fM() >= 0 && a.gZ.fU())
                a.gZ.aP(-1, -1);
            if(a.gO != null && a.gO.fM() >= 0 && a.gO.fU())
                a.gO.aP(-1, -1);
            if(a.ii != null && a.ii.fM() >= 0 && a.ii.fU())
                a.ii.aP(-1, -1);
            if(a.hK != null && a.hK.fM() >= 0 && a.hK.fU())
                a.hK.aP(-1, -1);
            if(a.hB != null && a.hB.fM() >= 0 && a.hB.fU())
                a.hB.aP(-1, -1);
            if(a.gR != null && a.gR.fM() >= 0 && a.gR.fU())
                a.gR.aP(-1, -1);
            if(a.fr != null && a.fr.fM() >= 0 && a.fr.fU())
                a.fr.aP(-1, -1);
            for(int i = 0; i < a.hD.length; i++)
            {
                if(a.hD[i].fM() >= 0 && a.hD[i].fU())
                {
                    if(a.hD[i].fM() == 0)
                        a.hD[i].aP(1 + i, 1);
                    else
                    {
                        a.hD[i].aP(-1, -1);
                        if(a.hP[i].LC == 0 && a.hs == false)
                        {
                            l.cw(4);
                            e.N(136, 1);
                            aj.fE(6);
                        }
                    }
                }
            }
            if(a.gQ.fM() >= 0 && a.gQ.fU())
                a.gQ.aP(-1, -1);
            for(int i = 0; i < 6; i++)
            {
                if(a.gY[i].fM() >= 0 && a.gY[i].fU())
                {
                    if(i < 4 && a.gY[i].fM() == 14+i && a.hP[i].Mf > 0)
                    {
                        a.gY[i].aP(18+i, -1);
                    }
                    else
                        a.gY[i].aP(-1, -1);
                }

            }

        }

        a.t(1);

        a.u(1);

        a.fZ = true;

    }

    /**
     * Sets up a new match or round: resets the turn state, creates the players,
     * deals the hands, creates the gameplay sprites and applies the stage's tokens.
     */
    static void startMatch() {

        a.an();
        a.fc = true;
        a.dy = -1;
        a.dx = 0;
        if (a.eZ == false)
            return;

        if (a.fa){
            a.ft = 0;
            a.fu = false;
            a.fq = false;

            a.fb = 0;
            a.mS = 0;

            resetTurnObjects();
            a.ha = false;
            a.hb = false;
            a.hc = false;
            a.hd = false;
            a.gM = true;
            a.eX = false;
            a.eS = -1;
            a.eT = -1;
            a.eV = -1;
            a.eW = -1;
            a.eU = -1;
            a.fI = 0;
            a.gL = 0;
            ah.logLine("cGame_Match.h:136:Turn:"+a.gL);

            l.wk = -1;
            a.fl = 0;
            disableTurnMatch();
        }

        if(l.eF() == 1 && l.wg == 0)
        {
            for(int i = 0; i < a.hP.length; ++i)
            {
                a.ei[i] = e.getRecordValue(98 + l.wf);

                a.ei[i] = 0;
            }
        }
        // 1 only for campaign mode 9.
        l.wm = (l.eF() == 1 && l.vX == 9) ? 1 : 0;

        resetMatchState();

        l.wa = (true);

        initPlayers();
        l.eR();
        e.dy();


        a.fx = 0;

        int numPlayer = 0;

        a.fd = true;
        a.fe  = true;
        a.fg = false;
        a.fh = true;
        a.fi = false;

        a.fv = 83 + e.getRecordValue(46);
        a.fw = e.getRecordValue(47);
        for (int h = 0; h < 4; h++) {
            if(a.hP[h].LC == 2)
            {
                a.ie[h] = 0;
                continue;
            }
            if (aj.isTutorialActive()) {
                a.ie[h] = aj.countFilledSlots();
            } else if (l.vU != 0 && l.vU != 3) {
                a.ie[h] = 5;
            }
            else {
                a.ie[h] = 7;
            }
            numPlayer++;
        }

        if(numPlayer == 2)
        {
            l.m(2, false);
        }

        l.m(4, false);

        a.gJ = 0;
        a.gK = 0;

        if (a.gO == null) {
            a.gO = new x();
        }
        a.gO.a(a.gn[75]);

        if (a.ii == null) {
            a.ii = new x();
        }
        a.ii.a(a.gn[56]);
        for(int i = 0; i < 4; ++i)
        {
            if(a.gY[i] == null)
            {
                a.gY[i] = new x();
            }
            a.gY[i].a(a.gn[75]);

            a.gY[i].aO(f.i(10, 1+i, 2) + (f.i(10, 1+i, 5)>>1),
                         f.i(10, 1+i, 3) + (f.i(10, 1+i, 6)>>1));

        }

        if(a.gY[4] == null)
        {
            a.gY[4] = new x();
        }
        a.gY[4].a(a.gn[195]);
        a.gY[4].aO(f.i(10, 19, 2) + (f.i(10, 19, 5)>>1),
               f.i(10, 19, 3) + (f.i(10, 19, 6)>>1));
        if(a.gY[5] == null)
        {
            a.gY[5] = new x();
        }
        a.gY[5].a(a.gn[195]);
        a.gY[5].aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);
        if (a.hC == null) {
            a.hC = new x();
        }

        a.hC.a(a.gn[55]);

        a.hC.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if (a.hK == null) {
            a.hK = new x();
        }
        a.hK.a(a.gn[55]);
        a.hK.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if (a.gS == null) {
            a.gS = new x();
        }
        a.gS.a(a.gn[75]);

        a.gS.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if(a.gR == null) {
            a.gR = new x();
        }

        a.gR.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if(a.fr == null) {
            a.fr = new x();
        }
        a.fr.a(a.gn[195]);
        a.fr.aO(f.i(10, 18, 2) + (f.i(10, 18, 5)>>1),
                    f.i(10, 18, 3) + (f.i(10, 18, 6)>>1));
        a.fs = new x();
        a.fs.a(a.gn[34]);
        a.fs.aO(f.i(10, 19, 2) + (f.i(10, 19, 5)>>1),
                    f.i(10, 19, 3) + (f.i(10, 19, 6)>>1));
        if(a.hD == null) {
            a.hD = new x[4];
            for(int IDS = 0; IDS < a.hD.length; ++IDS) {
                a.hD[IDS] = new x();
                a.hD[IDS].a(a.gn[41]);
                a.hD[IDS].aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);
            }
        }
        if(a.gP == null) {
            a.gP = new x();
        }
        a.gP.a(a.gn[75]);
        a.gP.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if(a.gQ == null) {
            a.gQ = new x();
        }
        a.gQ.a(a.gn[75]);
        a.gQ.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);

        if(a.hz == null) {
            a.hz = new x();
        }

        a.hz.a(a.gn[87]);
        a.hz.dB(a.fw);
        a.hz.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);
        a.hz.aP(-1,-1);
        if(a.hA == null) {
            a.hA = new x();
        }
        a.hA.a(a.gn[34]);
        a.hA.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);
        a.hA.aP(-1,-1);

        if(a.hB == null) {
            a.hB = new x();
        }
        a.hB.a(a.gn[195]);
        a.hB.aO(d.halfScreenWidth + 0, d.halfScreenHeight + 0);
        a.hB.aP(-1,-1);

        if(a.gZ == null) {
            a.gZ = new x();
        }
        a.gZ.a(a.gn[75]);
        if(a.ht) {
            a.k(21);
        } else {
            a.k(0);
        }

        if(l.vU == 1)
        {

            // In elimination the token chosen in round 0 (a.mW) is reused by the later rounds.
            if(l.vX == 3 && l.vW == 0)
            {
                a.mW = a.mT;
                if(a.mW <= -1)
                    a.mW = -1;
            }
            else if(l.vX == 3) {
                a.hP[0].Md = a.mW;
                a.hP[0].Mc = 0;
            }
            else
                a.mW = -1;

            if(a.mT >= 0)
            {
                if((l.vX != 3 || l.vW == 0) && a.mV[a.mT] > 0)
                {
                    a.hP[0].Md = a.mT;
                    a.hP[0].Mc = 0;

                    a.mV[a.mT]--;
                    a.a(a.ix, a.ky+a.mT, a.mV[a.mT]);
                    // When the last token of this type is used up, bits 1 and 2 of the menu entry
                    // are cleared and the selection is reset.
                    if(a.mV[a.mT]==0)
                    {
                        a.nz[7][a.mU] &= ~1;
                        a.nz[7][a.mU] &= ~2;
                        a.mT = -1;
                        a.mU = 0;
                        a.a(a.ix, a.kx, a.mU);
                        aj.jy();
                    }
                }
            }
            else
            {
                a.hP[0].Md = a.mW;
                a.hP[0].Mc = 0;

            }

            for(int h = 1; h < 4; h++)
            {
                int iTokenType = a.mc[l.wf][a.mk][22+h-1];

                if(iTokenType == -1)
                {
                    a.hP[h].Md = -1;
                    a.hP[h].Me = false;
                    a.hP[h].Mc = 0;
                    continue;
                }

                if(iTokenType != 5)
                    a.hP[h].Mb[iTokenType]=true;

                a.fq = true;
                a.hP[h].Md = a.mc[l.wf][a.mk][22+h-1];
                // Type 5 means a random type 0..5; Me records that it was random. The meter starts
                // full at a.mg[2 + type].
                if(a.hP[h].Md == 5)
                {
                    a.hP[h].Me = true;
                    a.hP[h].Md = ah.randomRange(0, 5);
                }
                else
                    a.hP[h].Me = false;
                a.hP[h].Mc = a.mg[2+a.hP[h].Md];
            }
        }
        else
            if(l.vU == 0)
            {

            }

        a.eZ  = false;
        a.il = -1;

        if(a.hs && a.hR[0] == 1)
        {
            a.fj = true;

        }
    }

    /**
     * Releases the arrays of the card fly-in effect.
     */
    static void releaseCardArrays() {
        if (a.gc == null) {
            return;
        }

        for (int iRow = 0; iRow < 4; iRow++) {
            a.gc[iRow] = null;
        }
        a.gc = null;
        a.ge = null;
        a.gf = null;
        a.gh = null;
    }

    /**
     * Starts the card fly-in effect for the given effect ID unless one is
     * already running or the ID has no animation.
     *
     * @param iEffectId Effect ID
     * @param bRepeat If true, finished cards are dealt again while the effect runs
     */
    public static void requestTurn(int iEffectId, boolean bRepeat) {
        // A new request is dropped while an effect runs; it does not replace it.
        if(a.gk) return;
        a.gd = mapGuiIdToFlag(iEffectId);
        if(a.gd >= 0)
        {
            a.gk = true;
            a.gl = bRepeat;
        }
        else
        {
            return;
        }

        prepareCardSlots();

    }

    /**
     * Advances the fly-in cards whose delay has passed and releases the finished
     * ones, dealing them again or ending the effect.
     */
    static void updateCardTimers() {
        if (noCardsLeft()) {
            return;
        }

        a.gi += t.xO;
        for (int i = 0; i < 12; i++) {

            // A slot advances only once the shared timer a.gi has passed its own start delay.
            if (a.gi > a.gh[i] && a.ge[i].fM() >= 0) {
                a.ge[i].dC(t.xO);
            }

            if (a.ge[i].fM() >= 0 && a.ge[i].fU()) {
                releaseCardSlot(i);
                // With repeat on, a finished slot is dealt again right away. Without it, the
                // effect ends when the last slot is released.
                if(a.gl)
                {
                    if(isTurnBusy()) {
                        dealCard(i);
                    }
                }
                else
                {
                    if(noCardsLeft()) {
                        clearPendingFlags();
                    }
                }
            }
        }
    }

    /**
     * Returns true when no fly-in card is active.
     */
    public static final boolean noCardsLeft() {
        return a.gj <= 0;
    }

    /**
     * Shows the details of the selected stage: its name, best score and stars,
     * or the unlock hint when the stage is locked.
     *
     * @param iSelection Index of the selected stage
     */
    static void showVenueInfo(int iSelection) {

        boolean bUnlocked = f.R(l.wf, iSelection);
        a.dL = true;

        if(bUnlocked)
        {
            e.c(0, 3, true);
            f.g(28, 12, false);

            int iCurrent = l.wf*5+iSelection;
            int aD = e.getRecordValue(a.kC + iCurrent);
            int iStars = getStageStars(l.wf, iSelection);
            int iTargetValue = a.mc[l.wf][iSelection][17];

            f.g(28, 10, true);
            f.setTextAreaText(28, 10, f.getText(297+a.mc[l.wf][iSelection][0]));
            f.g(28, 11, true);
            f.setTextAreaText(28, 11, f.getText(342)+ f.getLocalizedText(aD));

            if(aD > 0)
            {
                f.f(28, 9, true);
                // Star frames start at 4, so 0..3 stars show frames 4..7. The stars only show once
                // a best score above 0 exists.
                f.d(28, 9, 6, 4+iStars);
            }
            else {
                f.f(28, 9, false);
            }
            f.g(28, 2, true);
            f.setTextAreaText(28, 2, f.getText(510));
            a.dP = true;
        }
        else
        {
            f.h(0, 3, true);
            String pMsg = f.getText(664);
            // The locked hint fills '#' with the stage index minus one.
            a.lW[0] = "" + (iSelection-1);

            f.setTextAreaText(28,12,f.a(pMsg, a.lW, '#'));
            f.g(28,12,true);
            f.g(28,10,true);
            f.setTextAreaText(28, 10, f.getText(297+a.mc[l.wf][iSelection][0]));

            f.g(28, 11,false);

            f.f(28,9,false);
            f.g(28,2,false);
            a.dP = false;
        }

        if(a.dP && f.U(28, 13+iSelection*3))
        {
            a.a(15,false);
            a.a(5, 5);
        }

        for(int i = 0; i < 5; i++){
            e.b(28, 13+i*3, i == iSelection);
        }
        f.g(28, 8, false);
        a.dK = bUnlocked;
        if(a.dM == null)
            a.dM = new x(a.gn[7], -100, -100);
        a.dM.aP(a.mc[l.wf][iSelection][0], -1);
        short firstX = f.i(28, 13, 2);
        // Same spacing as the buttons built in updateStageSelect: (screen width - 2 * first X) /
        // 4.
        int offset = (d.screenWidth - (firstX<<1))/4;
        int posX = firstX+(iSelection-a.dU)*offset + (a.mk*0);

        short posY = f.i(28, 13 + (iSelection*3), 3);

        a.dM.aO(posX, posY);

        a.dM.dB(f.i(28, 13 + (iSelection*3), 11));
    }

    /**
     * Returns true if the value is already used in the given group of fly-in slots.
     *
     * @param RowId Group index
     * @param iValue Value to check
     */
    static boolean isCardUsed(int RowId, int iValue) {

        // Group g covers slots 3g..3g+2. Group 2, for example, is slots 6, 7 and 8.
        int iStart = RowId*3;
        int iEnd = iStart+3;
        for (int i = iStart; i < iEnd; i++) {
            if (iValue == a.gf[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a card of the given type and color at a random position of the list.
     *
     * @param curCardList CardList to insert into
     * @param iType Card type
     * @param iColor Card color
     */
    public static void addDrawPileCard(k curCardList, int iType, int iColor) {
        ah.logLine("rules.h:881:addDrawPileCard() - _iCardType:"+iType+"    _iCardColor:"+iColor);

        int iCardRow;
        if(curCardList.eu() == 0)
            iCardRow = 0;
        else
            iCardRow = Math.abs(a.hy.nextInt()%curCardList.eu());
        curCardList.r(iType, iColor, iCardRow);
    }

    /**
     * Starts the 15 second turn timer when the timer is enabled for this match.
     */
    static void enableTurnMatch() {

        ah.logLine("cGame_Match.h:3667:-- Turn match ENABLED");
        // The timer only starts when a.ht is set, so in every other match isTimerActive() stays
        // false and drawPlayerPanel never shows the timer icon.
        if(a.ht)
            a.fo = 15000;
    }

    /**
     * Draws the off-screen buffer onto the given graphics once it exists.
     */
    public static void paintBackground(Graphics paintBuffer) {

        if (!a.gb) {
            return;
        }
        // Draws nothing until createBackBuffer() has set a.gb.
        paintBuffer.drawImage(a.fV, 0, 0, 0);

    }

    /**
     * Updates the touch flags for a touch-area entry and returns the sprite
     * index it maps to, or -1.
     *
     * @param _iAction Touch-area entry index, or -1 for none
     * @param _iCount Value to look up for image entries
     */
    public static int updateInput(int _iAction, int _iCount) {

        int iRes = -1;

        if (_iAction != -1) {
            if (a.gx[_iAction][2] == 0) {

                if (hasRoomForEntry(_iAction, a.gx)) {
                    // Bit 1 of column 3 drives a.gu and bit 2 drives a.gv.
                    if (testFlag(1, a.gx[_iAction][3])) {
                        a.gu = true;
                    } else {
                        a.gu = false;
                    }
                    if (testFlag(2, a.gx[_iAction][3])) {
                        a.gv = true;
                    } else {
                        a.gv = false;
                    }
                }
            } else {
                if ((a.gx[_iAction][2] == 1 || a.gx[_iAction][2] == 2)
                        && hasRoomForEntry(_iAction, a.gx)) {
                    a.gu = false;
                    a.gv = false;
                    iRes = findSpriteIndex(a.gy, _iCount);
                }
            }
        } else {
            a.gu = false;
            a.gv = false;
        }

        return iRes;
    }

    /**
     * Updates the match for one frame: timers, tutorial, player animations and
     * the current gameplay state.
     */
    static void updateMatchState() {
        if (a.eX) {
            return;
        }

        updateBonusTimer();
        e.du();
        if (aj.isTutorialActive()) {
            aj.runTutorialScript();
        }

        // Checked again after the timer and tutorial updates, so a stage ended during them skips
        // the rest of this frame.
        if (a.eX) {
            return;
        }

        updateCardTimers();
        for(int iPlayer = 0; iPlayer < 4; iPlayer++)
        {
            if(a.hP[iPlayer].LC != 2 && a.gG != 8)
            {
                a.aT[iPlayer].eY();
            }
        }
        switch (a.gG) {
        case 0:
            e.dr();
            break;
        case 1:
            if (a.hr == null)
            {
                for (int iPlayer = 0; iPlayer < 4; iPlayer++)
                {
                    // The first active player with an empty hand wins. In l.eN() mode with the
                    // local player out, the first active opponent wins instead.
                    if(a.hP[iPlayer].LC != 2 && a.hP[iPlayer].LA.eu() == 0)
                    {
                        a.hr = a.hP[iPlayer];
                        aj.fE(7);
                    }
                }
                if(l.eN() && a.hP[0].LC == 2){
                    for (int iPlayer = 1; iPlayer < 4; iPlayer++)
                    {
                        if(a.hP[iPlayer].LC != 2) {
                            a.hr = a.hP[iPlayer];
                            aj.fE(7);
                            break;
                        }
                    }
                }
            }
            moveSelectedCard(true);
            if (e.dk())
                return;
            if (e.dn())
                return;
            if(e.dg())
                return;
            e.di();
            break;

        case 2:
            a.hi = false;
            e.e(32, 0, false);
            e.c(32, 0, false);
            updateRoundEndTransition();
            break;

        case 4:
            updateTurnState();
            break;

        case 5:
            moveSelectedCard(false);
            e.dH();
            break;

        case 6:
            moveSelectedCard(false);
            e.dK();
            break;

        case 8:
            animateTurnOrder();
            break;

        case 15:
            moveSelectedCard(false);
            updateStageTransition();
            break;

        case 17:
        {
            moveSelectedCard(false);
            boolean bDone = false;
            if (a.gN > 0)
            {
                if (a.hh) {
                    a.hh = false;

                    a.hP[a.gL].dX(2);
                    a.hP[0].dY(0);
                    a.hP[a.gL].dY(3);

                    a.aT[a.gL].cO(a.am[a.gL]);
                    a.aT[a.gL].p(8, false);
                    if(l.vX == 2)
                        a.aT[l.cE(a.gL)].p(8, false);
                    a.gQ.a(a.gn[75]);

                    a.gQ.aP(2, 1);
                    a.gQ.dB(a.gL+1);
                    a.gV = 0+a.gL;

                    a.an();
                    a.gM = true;
                    l.cw(3);
                    e.N(147, 1);
                    bDone = true;
                }
                else if (a.gN == 5)
                {
                    a.hP[a.gL].dX(2);
                    a.hP[a.gL].gg();
                    a.hP[a.gL].dY(3);
                    a.aT[a.gL].cO(a.am[a.gL]);
                    a.aT[a.gL].p(8, false);
                    if(l.vX == 2)
                        a.aT[l.cE(a.gL)].p(8, false);

                    a.a(8, false);

                    a.gQ.a(a.gn[75]);
                    a.gQ.aP(2, 1);
                    a.gQ.dB(a.gL+1);

                    a.gV = 20+a.gL;

                    a.an();
                    bDone = true;
                }
                if (bDone) {
                    a.hP[a.gL].LI = false;
                    a.gN = 0;
                    a.if_ = false;
                    a.k(1);
                }
                // Runs every frame, so after either action gN ends at -1.
                a.gN--;

            } else {
                bDone = true;
                a.if_ = false;
                a.hP[a.gL].LI = false;
                a.k(1);
            }

            if (bDone) {
                a.hh = false;
                a.fL = true;

                if (a.hN.vN.xh == 13 && !l.eQ()) {
                    a.k(4);
                    break;
                }
                if (a.hN.vN.xh == 14 && !l.eQ()) {
                    a.k(4);
                    break;
                }
                a.k(1);
            }

            break;
        }

        case 18:
            updateTransition();
            break;

        case 19:
            e.df();
            break;
        case 20:
            e.dp();
            break;

        default:
            break;
        }

    }

    /**
     * Returns the screen rectangle (left, top, right, bottom) of a sprite's
     * current frame, or an empty rectangle when no animation plays.
     *
     * @param pSprite Sprite to measure
     * @return 4-element int[] with screen coordinate rect
     */
    public static int[] getSpriteBounds(x pSprite) {

        int iFrame, iDirection;
        int[] pRect = new int[4];
        iFrame = pSprite.fM();
        iDirection = pSprite.fO();

        // No animation returns {0,0,0,0}, which unionRect treats as empty.
        if (iFrame < 0) {

            return pRect;
        }

        j pTmp = pSprite.fL();

        pTmp.a(pRect, iFrame, iDirection, pSprite.Ko, pSprite.Kp, pTmp.ac(iFrame, iDirection));

        return pRect;
    }

    /**
     * Makes the local player the winner of the round.
     */
    static void setWinnerToLocalPlayer() {

        a.hr = a.hP[0];
    }

    /**
     * Plays the power-up animation for a power card.
     *
     * @param _iTonkenType Card type (10, 11 or 12)
     * @param _iNumOfPowerups Number of power-ups, used as palette
     * @param _LastInserted Card that triggered the power-up
     */
    public static void handlePowerup(int _iTonkenType, int _iNumOfPowerups, z _LastInserted)
    {

        // A power-up is ignored while a.hK is still playing. The palette is the count minus one.
        if (a.hK.fU() == false)
        {
            return;
        }

        if (_iTonkenType == 12)
        {
            a.hK.aP(10, 1);

            a.hK.dB(_iNumOfPowerups-1);
        }
        else if (_iTonkenType == 11)
        {
            a.hK.aP(4, 1);

            a.hK.dB(_iNumOfPowerups-1);
            a.a(18, false);
        }
        else if(_iTonkenType == 10)
        {
            if(l.wa)
            {
                a.hK.aP(0, 1);
            }
            else
            {
                a.hK.aP(15, 1);
            }

            a.hK.dB(_iNumOfPowerups-1);
            a.a(21, false);
        }

        a.hp[3] = getSpriteBounds(a.hK);

        if(_iTonkenType >= 10 && _iTonkenType <= 14)
        {
            a.hB.aP(10, 1);
        }

    }

    /**
     * Returns the venue and stage that follow the current stage.
     */
    static int[] getNextStage() {

        int[] dID = new int[2];
        // After the last stage of a venue the next one is stage 0 of the following venue.
        if (a.mk == a.mc[l.wf].length - 1) {
            dID[0] = l.wf + 1;
            dID[1] = 0;
        }
        else {
            dID[0] = l.wf;
            dID[1] = a.mk + 1;
        }
        return dID;

    }

    /**
     * Recreates the draw pile, the discard pile and the four hands for a new
     * match, then fills and prepares the draw pile.
     */
    public static void resetTurnObjects() {

        a.hM= null;
        a.hN= null;
        for(int i =0;i<4;i++)  {
            a.hL[i]= null;
        }
        for(int i =0;i<z.Nl.length;i++)  {
            z.Nl[i]= null;
        }

        a.hM= new k();
        a.hN= new k();
        for(int i =0;i<4;i++) {
            a.hL[i]= new k();
        }
        z.Ni = 0;
        // The piles use 4 and 5, so they never clash with the seat values 0..3.
        a.hM.vS = 4;
        a.hN.vS = 5;
        if (aj.isTutorialActive()) {
            aj.drawMarkers(a.hM);
        }
        else {
            fillDrawPile(a.hM);
        }

        a.hM.ew();

    }

    /**
     * Returns the value stored on the clicked menu item, or -1 when none was clicked.
     *
     * @param isPressed If true, the click is consumed
     */
    static int getSelectedCardType(boolean isPressed) {
        if (a.u_2 == -1) return -1;

        // Parameter 24 of the clicked element holds the value.
        short IDt = f.i(a.q, a.u_2, 24);
        if(isPressed)
            a.u_2 = -1;
        return IDt;
    }

    /**
     * Returns true if the given bit of a.hU is not set.
     */
    static boolean isBitUnset(int i) {

        return (a.hU & (1 << i)) == 0;
    }

    /**
     * Drives the name entry screen with its virtual keyboard.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateNameEntry(int i) {

        if (i == 0) {
            f.setAllLayersState(false);
            clearCardArrays();
            f.resetAllLayerButtons();
            f.resetGuiLayer(9);
            a.a(9, true, false);
            ag.setFlagsAndStartState(32);
            aj.openNameEntry("", f.getText(513), false, 10, 3, 0);

            if(a.x_2 == 8) {
                aj.showMessage(0, f.getText(273));
            }

            if (a.nO == null || (a.nO != null && a.nO.length() == 0)) {
                f.h(17, 41, true);
            }
            if (a.nO == null || (a.nO != null && a.nO.length() < 3)) {
                f.h(0, 3, true);
            }
            t.xY = -9999;
        }

        if (i == 5) {

            int iInputMsg = a.D;

            if (aj.isNameInputOpen()) {
                if (iInputMsg == 1) {
                    aj.resetNameInput();
                    if (a.dF) {
                        b.R(4);
                    } else {
                        b.R(39);
                    }
                } else {
                    aj.fH(iInputMsg);
                }

            } else {

                switch (iInputMsg) {
                    case 1109:
                    {
                        int iContext = aj.getMaxInputChars();
                        String input = aj.getNameText();
                        // Only context 0 is expected; any other value asserts.
                        if (iContext == 0) {
                            a.mM = input;
                            e.b(a.ix, a.mM);
                            e.a(a.ix, a.mN);
                            a.P();
                            if(e.getRecordValue(1) == 1)
                                b.R(26);
                            else if(a.dF) {
                                a.dG = true;
                                b.R(26);
                            } else {
                                b.R(39);
                            }

                            e.M(4, 1);
                            break;
                        }

                        ah.assertCondition(false,
                            "state_enter_name - Input msg VKEYBOARD_ENTRY_DONE - Unexpected keyb context ("
                            + iContext + ")");
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if (i == 2) {

            f.drawLayersUntilModal();
            if (aj.hasQueuedMsgBoxes()) {
                aj.handleMenuInput();
                t.xY = -9999;
            } else {
                processNameEntry();
            }

        }

        if (i == 3) {

            b.av();
            f.clearGuiLayerStack();

        }

        if (i == 4) {

            a.dF = false;
            clearScreen();

        }

    }

    /**
     * Returns 3, 2, 1 or 0 stars for the stage score measured against the
     * current stage's thresholds.
     */
    static int getTierForStage() {

        int iScore;

        iScore = getStagePoints();
        if (iScore >= a.mc[l.wf][a.mk][25])
            return 3;
        if (iScore >= a.mc[l.wf][a.mk][26])
            return 2;
        if (iScore >= a.mc[l.wf][a.mk][27])
            return 1;

        return 0;
    }

    /**
     * Returns true when the match is over according to the match mode and the scores.
     */
    public static boolean checkWinCondition() {

        boolean bGameOver = false;

        switch (l.vU) {
        case 2:
            if (l.eN()) {
                int iResult = getCurrentTurnState();
                if(iResult != 0 && iResult != 5) {
                    break;
                }
                bGameOver = true;
                break;
            }

            // In modes other than 0, 1 and 2 the match ends when three players reach a.eh or the
            // local player does.
            if (l.wh != 0 && l.wh != 2 && l.wh != 1) {
                int iWinCount = 0;
                for (int i2 = 0; i2 < 4; i2++) {
                    if (a.ei[i2] >= a.eh) {
                        iWinCount++;
                    }
                }
                if (iWinCount >= 3) {
                    bGameOver = true;
                }
                if (a.ei[0] >= a.eh) {
                    bGameOver = true;
                }
                break;
            }
            for (int i2 = 0; i2 < 4; i2++) {
                if (a.ei[i2] >= a.eh) {
                    bGameOver = true;
                    return bGameOver;
                }
            }
            return bGameOver;
        case 3:
            bGameOver = true;
            break;

        default:
            if (l.eN()) {
                int iResult = getCurrentTurnState();
                if(iResult != 0 && iResult != 5) {
                    break;
                }
                bGameOver = true;
                break;
            }
            for (int i2 = 0; i2 < 4; i2++) {
                if (a.el[i2] >= a.eh) {
                    bGameOver = true;
                    return bGameOver;
                }
            }
            return bGameOver;
        }

        return bGameOver;
    }

    /**
     * Processes all sprite slots.
     */
    static void clearScreen() {
        clearSpriteSlots();
    }

    /**
     * Grants the stage reward tickets, stores a new best result and score,
     * starts unlock animations for newly unlocked stages or venues and updates
     * the achievements.
     *
     * @param aPlace Final place of the local player
     */
    static void awardRewards(int aPlace) {
        // First place gives 3 and fourth place 0. The result is stored only when it beats the
        // saved one.
        int iRankedTicket = 4-aPlace;

        int id = l.wf*5+a.mk;

        int iReward;
        int iMax;
        if (l.vU == 1) {
            if (iRankedTicket > a.mj[l.wf][a.mk]) {
                a.mj[l.wf][a.mk] = iRankedTicket;
                e.setRecordValue(a.kB + id, iRankedTicket);
            }

            // Column 21 - tier picks the reward: 3 stars read column 18, no stars read column 21.
            // These are the same columns the tally counts up per marker.
            iReward = a.mc[l.wf][a.mk][21 - getTierForStage()];
            ah.logLine("gamestate_debriefing_tally.h:2630: the player gonna win "+iReward+" tokens");
            iMax = getStagePoints();
        } else {

            iReward = a.me[4 - getTierForStageAlt()];
            iMax = getStagePoints();
        }

        if (l.eF() == 1 && iMax > e.getRecordValue(a.kC + id)) {
            int unlockedMenus_a, unlockedMenus_b, unlockedLevel_a, unlockedLevel_b;
            // Unlocks are found by counting before and after the new best score is saved, so the
            // counts must be taken around setRecordValue.
            unlockedMenus_a = f.countUnlockedMenus();
            unlockedLevel_a = f.getUnlockedLevelCount(l.wf);
            e.setRecordValue(a.kC + id, iMax);

            unlockedMenus_b = f.countUnlockedMenus();
            unlockedLevel_b = f.getUnlockedLevelCount(l.wf);

            ah.logLine("gamestate_debriefing_tally.h:2672:numberOfVenuesUnlocked(before):"+unlockedMenus_a+"  numberOfVenuesUnlockedAfterHighScore:"+unlockedMenus_b);
            ah.logLine("gamestate_debriefing_tally.h:2673:numberOfLevelsUnlocked(before):"+unlockedLevel_a+"  numberOfLevelsUnlockedAfterHighScore:"+unlockedLevel_b);

            if (unlockedLevel_b > unlockedLevel_a) {
                ah.logLine("gamestate_debriefing_tally.h:2678:Unlocked new stage!");
                ah.logLine("gamestate_debriefing_tally.h:2679:New stage unlock animation in venue "+l.wf+", stage "+(unlockedLevel_b-1));
                e.M(a.kK+l.wf, unlockedLevel_b-1);
            }

            if (unlockedMenus_b > unlockedMenus_a) {
                ah.logLine("gamestate_debriefing_tally.h:2688:Unlocked new venue!");
                ah.logLine("gamestate_debriefing_tally.h:2689:New stage unlock animation in venue "+(unlockedMenus_b-1)+", stage "+0);
                e.setRecordValue(a.kK+unlockedMenus_b-1, 0);
                int firstUnlockedVenue = e.getRecordValue(a.kI);
                ah.logLine("gamestate_debriefing_tally.h:2693:firstUnlockedVenue: "+firstUnlockedVenue);
                // The first-venue record is written only while it still holds -1. The last-venue
                // record is overwritten every time.
                if (firstUnlockedVenue == -1) {
                    ah.logLine("gamestate_debriefing_tally.h:2696:Set RMS_NEW_VENUE_TO_ANIMATE_FIRST to "+(unlockedMenus_b-1));
                    e.setRecordValue(a.kI, unlockedMenus_b-1);
                }
                ah.logLine("gamestate_debriefing_tally.h:2700:Set RMS_NEW_VENUE_TO_ANIMATE_LAST to "+(unlockedMenus_b-1));
                e.setRecordValue(a.kJ, unlockedMenus_b-1);
            }
        }

        a.nc = a.mX;
        a.mX+= iReward;

        e.setRecordValue(a.kD, a.mX);

        ah.logLine("gamestate_debriefing_tally.h:2712:iReward:"+iReward);
        ah.logLine("gamestate_debriefing_tally.h:2713:s_player_tickets_fake:"+a.nc);
        ah.logLine("gamestate_debriefing_tally.h:2714:s_player_tickets:"+a.mX);

        ag.checkAchievement(23, a.mX);
        ag.checkAchievement(24, a.mX);
        ag.checkAchievement(25, a.mX);
        if(!a.ht && l.vU != 3)
        {
            switch(l.vX)
            {
                case 0:
                    if(l.vU != 0)
                        ag.checkAchievement(12, iMax);
                    break;

                case 1:
                    ag.checkAchievement(16, iMax);
                    break;

                case 2:
                    ag.checkAchievement(13, iMax);
                    break;

                case 3:
                    ag.checkAchievement(15, iMax);
                    break;

                case 6:
                    ag.checkAchievement(17, iMax);
                    break;

                case 7:
                    ag.checkAchievement(18, iMax);
                    break;

                case 9:
                    ag.checkAchievement(14, iMax);
                    break;

                case 11:
                    ag.checkAchievement(19, iMax);
                    break;

                default:
                    break;
            }
        }

        a.nd = a.mY;

        a.na = a.mX;
        a.nb = a.mY;

        int[] levelData = aj.splitLevelXp(a.mY);
        int oldLevel = a.mZ;
        a.mZ = levelData[0];
        if(a.mZ > oldLevel) {
            // Each level crossed in one award gets its own reward.
            for(int i = oldLevel; i < a.mZ; i++)
            {
                aj.giveLevelRewards(i);
            }
        }

        ag.checkAchievement(0, -1);
        ag.checkAchievement(1, -1);
        ag.checkAchievement(2, -1);
        ag.checkAchievement(3, -1);
        ag.checkAchievement(4, -1);

        if(a.ht)
        {
            b.R(41);
        }
    }

    /**
     * Scrolls the menu one item down and refreshes it.
     */
    static void scrollItemsDown() {

        if (!isLastItemVisible()) {
            a.g++;
            refreshMenuItems();
            a.a(16, false);
        }
    }

    /**
     * Updates the stat counter with the given ID. Counters 25 and 26 are
     * recounted from their bit sets; the others only change in campaign mode.
     *
     * @param iStatId Counter ID
     * @param iValue Value to set (counter 18) or to add
     */
    public static void updateCounter(int iStatId, int iValue) {

        if (iStatId == 25) {
            // Counters 25 and 26 are rebuilt from the set bits of a.hT (6 bits) and a.hU (16 bits)
            // in every mode. All other counters change only in campaign mode.
            a.hJ[25] = 0;
            for (int i1 = 0; i1 < 6; i1++) {
                if (!isTokenUnset(i1)) {
                    a.hJ[25]++;
                }
            }
        } else if (iStatId == 26) {
            a.hJ[26] = 0;
            for (int i2 = 0; i2 < 16; i2++) {
                if (!isBitUnset(i2)) {
                    a.hJ[26]++;
                }
            }
        }

        if (l.eF() != 1) return;

        // Counter 18 is assigned; counters below 25 add the value.
        if (iStatId == 18) {
            a.hJ[iStatId] = iValue;
        } else if (iStatId < 25) {
            a.hJ[iStatId] += iValue;
            if (iStatId >= 0 && iStatId <= 17) {
                int iFirstId = 0;
                int iLastId = 0;
                if (iStatId <= 3) {
                    iFirstId = 0;
                    iLastId = 3;
                } else if (iStatId <= 7) {
                    iFirstId = 4;
                    iLastId = 7;
                } else if (iStatId <= 11) {
                    iFirstId = 8;
                    iLastId = 11;
                } else if (iStatId <= 15) {
                    iFirstId = 12;
                    iLastId = 15;
                }
                for (int iId = iFirstId; iId < iLastId + 1 && (iId != iFirstId || a.hJ[iId] >= 100)
                        && (iId <= iFirstId || a.hJ[iId] >= 20); iId++) {}
            }
        }
    }

    /**
     * Resets all players' scores and their order.
     */
    public static void resetScores()
    {
        for(int player = 0; player < 4; ++player)
        {
            a.ei[player] = 0;

            a.el[player] = player;
        }
    }

    /**
     * Fills the draw pile with the deck of the current stage, in random order.
     *
     * @param lstCurrent CardList to fill
     */
    public static void fillDrawPile(k lstCurrent) {
        int iDeckType = 0;
        // Reseeded from the clock so each deal orders the cards differently.
        a.hy.setSeed(System.currentTimeMillis());
        if (l.vU == 1) {
            iDeckType = a.mc[l.wf][a.mk][10];
        }

        switch (iDeckType) {

        case 0:

            // Deck 0 per color 1..4: one type 0 and two each of types 1..12, which is 25 cards.
            // With four each of types 13 and 14 that makes 108 cards.
            for (int iColor = 1; iColor < 5; iColor++) {
                addDrawPileCard(a.hM, 0, iColor);
                for (int iType = 1; iType <= 12; iType++) {
                    addDrawPileCard(a.hM, iType, iColor);
                    addDrawPileCard(a.hM, iType, iColor);
                }

            }

            for (int i2 = 0; i2 < 4; i2++) {

                addDrawPileCard(a.hM, 13, 0);
                addDrawPileCard(a.hM, 14, 0);
            }

            break;

        case 1:

            // Deck 1: four of type 13, then per color one type 0, four each of types 1..5 and two
            // each of types 10..12, which is 27 cards. That makes 112 cards in all.
            for (int i3 = 0; i3 < 4; i3++) {
                addDrawPileCard(a.hM, 13, 0);
            }
            for(int i4 = 1; i4 < 5; ++i4)
            {
                addDrawPileCard(a.hM, 0, i4);
                for(int i5 = 1; i5 <= 5; ++i5)
                {
                    addDrawPileCard(a.hM, i5, i4);
                    addDrawPileCard(a.hM, i5, i4);
                    addDrawPileCard(a.hM, i5, i4);
                    addDrawPileCard(a.hM, i5, i4);
                }

                for(int i5 = 10; i5 <= 12; ++i5)
                {
                    addDrawPileCard(a.hM, i5, i4);
                    addDrawPileCard(a.hM, i5, i4);
                }
            }

            break;

        default:
            break;
        }

    }

    /**
     * Returns true when the two values share at least one set bit.
     *
     * @param bitMask Bits to test
     * @param bitValue Value to test against
     */
    public static boolean testFlag(int bitMask, int bitValue) {
        return (bitMask & bitValue) != 0;
    }

    /**
     * Returns the local player's result code for the current match; 0 means
     * the local player came out on top.
     */
    public static int getCurrentTurnState() {
        int m;

        // Modes 6, 7 and 11 always count as a local win.
        if (l.wh == 6
                || l.wh == 7
                || l.wh == 11) {
            return 0;
        }

        if (l.eN()) {
            // 0 = only the local player is left, 4 = others are still in, 5 = the local player is
            // out.
            if (a.hP[0].LC != 2) {
                int bAlone = 1;
                for (int i2 = 1; i2 < 4; i2++) {
                    if (a.hP[i2].LC != 2) {
                        bAlone = 0;
                        break;
                    }
                }
                if (bAlone != 0) {
                    m = 0;
                }
                else {
                    m = 4;
                }
            }
            else {
                m = 5;
            }
        }
        else if (l.wh == 2) {
            // Team mode: a win for seat 0 or 2 counts as a local win.
            if (a.hr.LD != 0 && a.hr.LD != 2) {
                m = 5;
            }
            else {
                m = 0;
            }
        }
        else {
            m = a.hr.LC;
        }

        // Match mode 3 always reports 0.
        if (l.vU == 3) {
            m = 0;
        }
        return m;
    }

    /**
     * Creates the off-screen back buffer and its graphics.
     */
    public static void createBackBuffer() {
        a.fV = Image.createImage(a.fX, a.fY);
        a.fW = a.fV.getGraphics();
        // a.gb is set only after both the image and its graphics exist.
        a.gb = true;
        ad.init();
    }

    /**
     * Draws the given venue onto the current graphics.
     *
     * @param i Venue index
     */
    static void drawVenue(int i) {

        a.a(i, t.xw);
    }


    /**
     * Drives the debriefing tally screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateDebrief(int i) {

        if (i == 0) {

            a.R = false;
            a.fc = false;

            a.es = 0;

            f.setAllLayersState(false);
            f.resetGuiLayer(41);
            a.a(41, true, false);
            a.en = 4;

            if (l.vX != 6 && l.vX != 7 && l.vX != 11) {
                if (l.eJ()) {
                    a.en = 2;
                }
                else if (l.eL()) {
                    a.en = 3;
                }

                if (a.en > 3) a.en = 3;

                // Rewards are not granted when the screen is entered from state 41.
                if(a.x_2 != 41)
                    awardRewards(a.dX[0]);
            }
            else {
                a.en = 1;
            }

            a.eC = -1;
            setupTallyView();

            a.eA = v.a(1,
                       2000,
                       500,
                       d.halfScreenWidth - 300,
                       d.halfScreenHeight - 150,
                       600, 300, -t.toFixedPoint(1),
                       t.toFixedPoint(1), -t.toFixedPoint(1),
                       t.toFixedPoint(1), 0, 0, -1, -1,
                       8);

            a.eA.fH();

            if (l.eF() == 1) {

                if (l.vX == 8) {
                    // Modes 8 and 10: place starts at 4 and improves by one per round won
                    // (a.dZ[round][0] == 1). Two rounds won give place 2.
                    a.dX[0] = 4;
                    for(int iRound = 0; iRound < 3; ++iRound) {
                        if (a.dZ[iRound][0] == 1)
                            a.dX[0]--;
                    }
                }
                else if (l.vX == 10) {
                    a.dX[0] = 4;
                    for(int iRound = 0; iRound < 3; ++iRound) {
                        if (a.dZ[iRound][0] == 1)
                            a.dX[0]--;
                    }
                }
                else if (l.vX == 3) {

                    if( l.vW == 3 && a.dX[0] == 1) {
                        a.dX[0] = 1;
                    }
                    else {
                        // Elimination: the place is 5 minus the rounds played, so leaving after
                        // round 1 gives place 4. A first place after all 3 rounds stays 1.
                        a.dX[0] = 5 - l.vW;
                    }
                }

            }

            ah.logLine("gamestate_debriefing_tally.h:309:cRules.s_gameType:"+l.wh);
            a.eK = a.nc;
            a.eL = a.nd;

            ah.logLine("gamestate_debriefing_tally.h:350:s_player_tickets_fake:"+a.nc);
            ah.logLine("gamestate_debriefing_tally.h:351:s_player_tickets_fake_base:"+a.eK);
            ah.logLine("gamestate_debriefing_tally.h:352:s_player_XP_fake:"+a.nd);

            a.eM = 0;

            a.eN = 0;
            a.a(33, true, false);

            a.ee = false;
            a.ef = false;
            a.a(true);

            setTallyStep(0);
            f.f(14, 15, false);

            a.ey = false;
            a.ez = false;

        }

        if (i == 1) {
            f.setAllLayersState(false);

            f.activateLayerNoInit(41);
            f.activateLayerNoInit(33);
            ah.logLine("gamestate_debriefing_tally.h:416:debriefing_iNumPlayers:"+a.en);

            if (l.vX == 6 || l.vX == 7 || l.vX == 11) {
                a.en = 1;
            }

            a.aT[0].fc();
            setupTallyView();

            if(a.x_2 == 34) {}

            if(a.eI == 9)
            {
                a.nc = a.mX;
                a.ee = true;
                a.ef = true;
            }
            else
            {
                a.ee = false;
                a.ef = false;
            }

            a.a(true);
            f.f(14, 15, false);

            a.ey = false;
            a.ez = false;
        }

        if (i == 5) {

            switch(a.D)
            {
                case 1:
                case 1280:
                    if(a.ee)
                    {
                        a.mS = 0;
                        if(l.eF() == 1)
                        {
                            if(getCurrentTurnState() == 0 && a.mk == 4 && !b.D(1))
                            {
                                a.ez = true;
                                break;
                            }
                            b.N(5);
                            break;
                        }
                        b.N(1);
                    }
                break;

                default:
                break;
            }

        }

        if (i == 2) {

            if (a.aT[0] != null) {
                a.aT[0].eY();
            }

            if (a.eA.fI() > 0) {
                a.eA.dk(t.xO);
            }
            updateTallyAnimation();
            f.drawLayersUntilModal();
            a.u();
            if (e.isDeviceClassA() && e.isButtonVisible(40, 26))
            {
                a.e(40, 5, 26);
            }
            else
            if (e.isDeviceClassH() && e.isButtonVisible(40, 25))
            {
                a.e(40, 5, 25);
            }

        }

        if (i == 3) {

            // In step 9 with a pending exit the frame is drawn into the back buffer. At the end it
            // is shown once through paintBackground, and a.ey stops further repaints.
            if(a.eI == 9 && a.ey == false && ( a.ez||a.ox>0))
            {
                t.setClipRect(a.fW, 0, 0, d.screenWidth, d.screenHeight);
                t.xw = a.fW;
            }
            if(a.ey == false)
            {
                b.av();

                f.f(40, 0, true);
                a.b(40, 0, 0, 0);
                f.f(40, 0, false);

                af.s(0, 0, d.screenWidth, f.i(40, 0, 3) + 50);
                if(a.aT[0] != null)
                    a.aT[0].eZ();
                af.s(0, 0, d.screenWidth, d.screenHeight);

                f.clearGuiLayerStack();

                a.v();
                switch (a.eI) {
                case 0:
                    if (a.eA.fI() > 0) {
                        try {
                            a.eA.a(t.xw, a.gn[195], 3, 0, 0, false);
                        }catch(Exception ex){
                            ah.logLine("gamestate_debriefing_tally.h:641:Tally - Exception painting sparkles: " + ex.toString()+" - "+ex.toString());
                        }
                    }
                    break;

                case 1:

                    af.s(0, 0, a.es, d.screenHeight);
                    a.gn[43].d(t.xw, 0, a.eo, a.ep, 0);
                    af.s(0, 0, d.screenWidth, d.screenHeight);
                    if (a.ev) {
                        a.gn[43].d(t.xw, 4, a.es, a.ep, 0);
                    } else if (a.es - a.et >= 20) {
                        a.gn[43].d(t.xw, 3, a.es, a.ep, 0);
                    }

                    for (int i2 = 0; i2 < 3; i2++) {
                        a.gn[43].d(t.xw, 2, a.eu[i2], a.ep, 0);

                        if (l.eF() == 1) {
                            if (a.eu[i2] <= a.es) {
                                a.gn[11].d(t.xw, 8, a.eu[i2], a.ep, 0);
                            } else {
                                a.gn[11].d(t.xw, 9, a.eu[i2], a.ep, 0);
                            }
                        } else if (a.eu[i2] <= a.es) {
                            a.gn[10].d(t.xw, 44, a.eu[i2], a.ep, 0);
                        } else {
                            a.gn[10].d(t.xw, 65, a.eu[i2], a.ep, 0);
                        }
                    }
                    break;

                case 2:

                    af.s(0, 0, a.es, d.screenHeight);
                    a.gn[43].d(t.xw, 0, a.eo, a.ep, 0);
                    af.s(0, 0, d.screenWidth, d.screenHeight);
                    if (a.ev) {
                        a.gn[43].d(t.xw, 4, a.es, a.ep, 0);
                    } else if (a.es - a.et >= 20) {
                        a.gn[43].d(t.xw, 3, a.es, a.ep, 0);
                    }

                    for (int i3 = 0; i3 < 3; i3++) {
                        a.gn[43].d(t.xw, 2, a.eu[i3], a.ep, 0);

                        if (l.eF() == 1) {
                            if (a.eu[i3] <= a.es) {
                                a.gn[11].d(t.xw, 8, a.eu[i3], a.ep, 0);
                            } else {
                                a.gn[11].d(t.xw, 9, a.eu[i3], a.ep, 0);
                            }
                        } else if (a.eu[i3] <= a.es) {
                            a.gn[10].d(t.xw, 44, a.eu[i3], a.ep, 0);
                        } else {
                            a.gn[10].d(t.xw, 65, a.eu[i3], a.ep, 0);
                        }
                    }

                    if (a.eE.fI() > 0) {
                        a.eE.a(t.xw, a.gn[71], 1, 0, 0, false);
                    }

                    if (a.eF != null && a.eF.fI() > 0) {
                        a.eF.a(t.xw, a.gn[10], 1, 0, 0, false);
                    }
                    break;

                case 3:

                    if (a.eE.fI() > 0) {
                        a.eE.a(t.xw, a.gn[71], 1, 0, 0, false);
                    }
                    break;

                case 7:

                    if (a.eE.fI() > 0) {
                        a.eE.a(t.xw, a.gn[71], 1, 0, 0, false);
                    }
                    break;

                case 8:

                    af.s(0, 0, a.es, d.screenHeight);
                    a.gn[43].d(t.xw, 0, a.eo, a.ep, 0);
                    af.s(0, 0, d.screenWidth, d.screenHeight);
                    if (a.ev) {
                        a.gn[43].d(t.xw, 4, a.es, a.ep, 0);
                    } else if (a.es - a.et >= 20) {
                        a.gn[43].d(t.xw, 3, a.es, a.ep, 0);
                    }

                    for (int i4 = 0; i4 < 3; i4++) {
                        a.gn[43].d(t.xw, 2, a.eu[i4], a.ep, 0);

                        if (l.eF() == 1) {
                            if (a.eu[i4] <= a.es) {
                                a.gn[11].d(t.xw, 8, a.eu[i4], a.ep, 0);
                            } else {
                                a.gn[11].d(t.xw, 9, a.eu[i4], a.ep, 0);
                            }
                        } else if (a.eu[i4] <= a.es) {
                            a.gn[10].d(t.xw, 44, a.eu[i4], a.ep, 0);
                        } else {
                            a.gn[10].d(t.xw, 65, a.eu[i4], a.ep, 0);
                        }
                    }

                    if (a.eE.fI() > 0) {
                        a.eE.a(t.xw, a.gn[71], 1, 0, 0, false);
                    }

                    if (a.eF != null && a.eF.fI() > 0) {
                        a.eF.a(t.xw, a.gn[10], 1, 0, 0, false);
                    }
                    break;

                case 9:

                    af.s(0, 0, a.es, d.screenHeight);
                    a.gn[43].d(t.xw, 0, a.eo, a.ep, 0);
                    af.s(0, 0, d.screenWidth, d.screenHeight);
                    if (a.ev) {
                        a.gn[43].d(t.xw, 4, a.es, a.ep, 0);
                    } else if (a.es - a.et >= 20) {
                        a.gn[43].d(t.xw, 3, a.es, a.ep, 0);
                    }

                    for (int i5 = 0; i5 < 3; i5++) {
                        a.gn[43].d(t.xw, 2, a.eu[i5], a.ep, 0);

                        if (l.eF() == 1) {
                            if (a.eu[i5] <= a.es) {
                                a.gn[11].d(t.xw, 8, a.eu[i5], a.ep, 0);
                            } else {
                                a.gn[11].d(t.xw, 9, a.eu[i5], a.ep, 0);
                            }
                        } else if (a.eu[i5] <= a.es) {
                            a.gn[10].d(t.xw, 44, a.eu[i5], a.ep, 0);
                        } else {
                            a.gn[10].d(t.xw, 65, a.eu[i5], a.ep, 0);
                        }
                    }
                    break;

                default:
                    break;
                }

                if (a.eI == 9 && ( a.ez||a.ox>0))
                {
                    a.gn[200].d(t.xw, 1, d.screenWidth, d.screenHeight, 0);
                    if (e.isButtonVisible(40, 26))
                        a.gn[200].d(t.xw, 7, d.screenWidth >> 1, d.screenHeight, 0);

                    ac.cacheTile(0xA0000000);
                    ac.drawTiledRegion(t.xw, 0, 0, d.screenWidth, d.screenHeight);

                }

            }

            if(a.eI == 9 && ( a.ez||a.ox>0))
            {
                t.xw = null;
                ae.n(null);
                paintBackground(t.xw);
                a.ey = true;
                if(a.ez)
                {
                    b.w(1);
                }
            }
        }

        if(i == 4) {

            f.setAllLayersState(false);
            a.ee = true;
            a.ef = true;

        }

    }

    /**
     * Returns true in campaign mode when the stage after the current one is unlocked.
     */
    static boolean isNextStageUnlocked() {
        if (l.eF() != 1) {
            return false;
        }
        // The last stage of a venue reports false here, even though getNextStage would point into
        // the next venue.
        if (a.mk == a.mc[l.wf].length - 1) {
            return false;
        }
        int[] dID = getNextStage();

        return f.R(dID[0], dID[1]);
    }

    /**
     * Scrolls the menu one item up and refreshes it.
     */
    static void scrollItemsUp() {
        if (!noPrevItems()) {
            a.g--;
            refreshMenuItems();
            a.a(16, false);
        }
    }

    /**
     * Advances the end-of-round timer; after 4 seconds either starts the next
     * round of an elimination match or ends the match.
     */
    public static void updateRoundEndTransition() {
        a.hV += t.xO;
        if (a.hV > 4000) {

            a.hV = 4000;
            if (l.vX == 3) {
                l.vW++;
                // Elimination runs at most 3 rounds. After round vW the match also ends once the
                // local place reaches 5 - vW: 4th place ends it after round 1, 3rd or worse after
                // round 2. Otherwise a.eZ = true lets startMatch set up the next round.
                if(l.vW == 3 || a.dX[0] >= 5 - l.vW){

                    l.we = 4;
                    e.dx();

                }
                else
                {

                    a.eZ = true;

                    if(l.vW == 1)
                        l.we = 3;
                    else if(l.vW == 2)
                        l.we = 2;
                    b.R(13);

                }

            }
            else {
                if (l.eN()) {

                    if (checkWinCondition()) {
                        e.dx();
                    } else {
                        a.fa = true;
                        e.dx();
                    }

                }
                else {
                    e.dx();
                }
            }
            // Runs on every branch once the 4 second wait is over.
            a.k(22);
        }
    }

    /**
     * Ticks the debriefing tally animation: reveals the score lines, then
     * fills the score bar and counts up the ticket reward.
     */
    static void updateTallyAnimation() {

        a.eJ += t.xO;
        switch (a.eI) {
        case 0:

            if (a.eA.fI() == 0) {
                setTallyStep(4);
            }
            break;

        case 1:
        {
            int iCurrentPlayerTickets = a.ew;
            if (a.eJ > 2000) {
                a.eJ = 2000;
            }
            f.setTextAreaText(40, 11,
                f.getLocalizedText(iCurrentPlayerTickets*a.eJ/2000));

            if (a.eJ >= 2000) {
                setTallyStep(2);
            }

            break;
        }

        case 2:
        {
            int iXpWon = a.nb-a.eL;

            int iCurrentPlayerTickets2 = a.ew;

            if (a.eJ > 2000) {
                a.eJ = 2000;
            }

            a.nc = a.eK+(iCurrentPlayerTickets2*a.eJ/2000);

            a.nd = a.eL+(iXpWon*a.eJ/2000);

            int tempLvl = a.pa;
            a.a(true);

            if(tempLvl != a.pa)
            {
                ah.logLine("gamestate_debriefing_tally.h:2000:itopBarDisplayedLevelPrev:"+tempLvl+
                    "   s_topBar_iDisplayedLevel:"+a.pa);
                aj.setPendingScreen(a.pa);
                // When the displayed level goes up, the start values move up by that level's
                // experience, so the ongoing count continues from the new level.
                a.eK+= aj.getExpForLevel(a.pa-1);
                a.na+= aj.getExpForLevel(a.pa-1);
            }

            if (a.eJ >= 2000 && a.eE.fI() == 0) {
                setTallyStep(9);
            }

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }

            if (a.eF != null && a.eF.fI() > 0) {
                a.eF.dk(t.xO);
            }

            break;
        }

        case 3:

            if (a.eJ >= 2000) {
                aj.splitLevelXp(a.eL);
                setTallyStep(9);
            }

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }

            break;

        case 4:
        {
            int iLine = 17;

            if (l.vX == 6) {
                a.eG = a.ea[0];
            }
            else if (l.vX == 7) {
                a.eG = a.ea[0];
            }
            else if (l.vX == 11) {
                if (a.eN == 1) {
                    a.eG = a.cL * a.cQ[8];
                }
                else if(a.eN == 0) {
                    // The first line (a.eN 0) goes to text area 21 and the second to 17;
                    // setTallyStep(4) shows the matching pair.
                    iLine = 21;
                    a.eG = a.ea[0];
                }
            }
            else if(a.eN == 1)
            {
                a.eG = a.ea[0];
            }
            else if(a.eN == 0)
            {
                iLine = 21;
                if (l.vX == 1)
                {
                    a.eG = a.mf[7+a.dX[0]-1];
                }
                else if(l.vX == 2)
                {
                    a.eG = a.mf[7+((a.dX[0]-1)>>1)];
                }
                else
                {
                    a.eG = a.mf[3+a.dX[0]-1];
                }
            }

            if(a.eJ > 1000) a.eJ = 1000;
            // The line counts up over 1000 ms: 300 points after 500 ms show 150.
            a.eH = a.eG*a.eJ/1000;

            f.setTextAreaText(40, iLine, f.getLocalizedText(a.eG));

            if (a.eJ >= 1000) {
                a.eM+= a.eG;
                advanceTally();
            }
            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }
            break;
        }

        case 5:

            if(a.eJ > 200) {
                a.eJ = 200;
            }
            if (a.eJ >= 200) {
                setTallyStep(4);
            }

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }

            break;

        case 6:

            if (l.vX == 6) {
                a.eG = a.ea[0];
            }
            else if (l.vX == 7) {
                a.eG = a.ea[0];
            }
            else if (l.vX == 11) {
                if(a.eN == 1) {
                    a.eG = a.cL*a.cQ[8];
                }
                else if(a.eN == 0) {
                    a.eG = a.ea[0];
                }
            }
            else if(a.eN == 1)
            {
                a.eG = a.ea[0];
            }
            else if(a.eN == 0)
            {
                if (l.vX == 1)
                {
                    a.eG = a.mf[7+a.dX[0]-1];
                }
                else if(l.vX == 2)
                {
                    a.eG = a.mf[7+((a.dX[0]-1)>>1)];
                }
                else
                {
                    a.eG = a.mf[3+a.dX[0]-1];
                }
            }

            if (a.eJ > 1000) {
                a.eJ = 1000;
            }

            a.eH = a.eG*a.eJ/1000;

            if (a.eJ >= 1000) {
                setTallyStep(5);
            }

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }
            break;

        case 7:

            if (a.eJ > 200)
                a.eJ = 200;

            if (a.eJ >= 200)
                advanceTally();

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }

            break;

        case 8:
        {
            int iPlayerTicketsWon;

            // The cheat value is consumed here: a.dy goes back to -1.
            if (a.dy > -1) {
                a.eG = a.dy;
                a.dy = -1;
            }
            else if (l.vX == 6)
            {
                a.eG = a.ea[0];
            }
            else if (l.vX == 7)
            {
                a.eG = a.ea[0];
            }
            else if (l.vX == 11)
            {
                a.eG = a.ea[0]+a.cL*a.cQ[8];
            }
            else if (l.vX == 1)
            {
                a.eG = a.ea[0]+a.ec+a.mf[7+a.dX[0]-1];
            }
            else if(l.vX == 2)
            {
                a.eG = a.ea[0]+a.ec+a.mf[7+((a.dX[0]-1)>>1)];
            }
            else
            {
                a.eG = a.ea[0]+a.ec+a.mf[3+a.dX[0]-1];
            }

            if(a.eJ > 5000) a.eJ = 5000;
            a.eH = a.eG*a.eJ/5000;

            f.setTextAreaText(40, 15, f.getLocalizedText(a.eH));

            a.eo = f.i(40, 6, 2);
            a.ep = f.i(40, 6, 3);
            a.et = a.eo-(a.gn[43].bO(1) >> 1);

            if (l.vU == 1) {
                // Bar length is width * points / maximum; a.eq then grows it over 5000 ms. 600 of
                // 1200 points on 200 px gives 100 px, half of which is reached after 2500 ms.
                a.er = a.gn[43].bO(1)*a.eG/a.mc[l.wf][a.mk][29];
            }
            else if (l.vU == 0) {
                a.er = a.gn[43].bO(1) *a.eG /a.me[8];
            }

            a.eq = a.er*a.eJ/5000;

            a.es = a.et+a.eq;

            if (a.eq >= a.gn[43].bO(0)) {
                a.es = a.et+a.gn[43].bO(0);
                a.ev = true;
            }
            else {
                a.ev = false;
            }

            for (int i6 = 0; i6 < 3; i6++) {
                if (l.vU == 1) {
                    // Each marker sits at the bar start plus width * threshold / maximum (column
                    // 29). With a 200 px bar, a threshold of 600 and a maximum of 1200, it sits
                    // 100 px in. Marker 0 is the 3 star threshold.
                    a.eu[i6] = a.et+
                        a.gn[43].bO(1)*a.mc[l.wf][a.mk][25+i6]/
                        a.mc[l.wf][a.mk][29];
                }
                else if (l.vU == 0) {
                    a.eu[i6] = a.et+
                      a.gn[43].bO(1)*a.me[5+i6]/a.me[8];
                }
            }
            // Markers are tested from the highest threshold down, so the best reached tier sets
            // a.ew.
            if (a.eu[0] <= a.es) {

                if (l.vU == 1) {
                    a.ew = a.mc[l.wf][a.mk][18];
                }
                else if (l.vU == 0) {
                    a.ew = a.me[1];
                }

                iPlayerTicketsWon = a.ew*a.eJ/5000;

                if(a.eJ > 5000)
                    iPlayerTicketsWon = a.ew;

                // a.ex remembers the tier already celebrated, so the sound and particles start
                // once per tier.
                if (a.ex != 1) {
                    a.a(23, false);

                    a.eF = v.a(15,
                                   200,
                                   1500,
                                   a.eu[0],
                                   f.i(40, 6, 3),
                                   1, 1, -t.toFixedPoint(600),
                                   t.toFixedPoint(600),
                                   -t.toFixedPoint(300),
                                   t.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    a.eF.fH();

                    a.ex = 1;
                    a.eB.p(3, true);
                }
            }
            else if (a.eu[1] <= a.es) {

                if (l.vU == 1) {
                    a.ew = a.mc[l.wf][a.mk][19];
                }
                else if (l.vU == 0) {
                    a.ew = a.me[2];
                }

                // Lower tiers count up sooner: 3750 ms here and 2500 ms below, against 5000 ms for
                // the top tier. 40 tickets after 2500 ms show 40 * 2500 / 3750 = 26.
                iPlayerTicketsWon = a.ew*a.eJ/3750;

                if(a.eJ > 3750)
                    iPlayerTicketsWon = a.ew;

                if (a.ex != 2) {
                    a.a(23, false);

                    a.eF = v.a(15,
                                   200,
                                   1500,
                                   a.eu[1],
                                   f.i(40, 6, 3),
                                   1, 1, -t.toFixedPoint(600),
                                   t.toFixedPoint(600),
                                   -t.toFixedPoint(300),
                                   t.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    a.eF.fH();

                    a.ex = 2;
                }
            }
            else if (a.eu[2] <= a.es) {

                if (l.vU == 1) {
                    a.ew = a.mc[l.wf][a.mk][20];
                }
                else if (l.vU == 0) {
                    a.ew = a.me[3];
                }

                iPlayerTicketsWon = a.ew*a.eJ/2500;

                if(a.eJ > 2500)
                    iPlayerTicketsWon = a.ew;

                if (a.ex != 3) {
                    a.a(23, false);

                    a.eF = v.a(15,
                                   200,
                                   1500,
                                   a.eu[2],
                                   f.i(40, 6, 3),
                                   1, 1, -t.toFixedPoint(600),
                                   t.toFixedPoint(600),
                                   -t.toFixedPoint(300),
                                   t.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    a.eF.fH();

                    a.ex = 3;
                }
            }
            else {

                if (l.vU == 1) {
                    a.ew = a.mc[l.wf][a.mk][21];
                }
                else if (l.vU == 0) {
                    a.ew = a.me[4];
                }

                iPlayerTicketsWon = a.ew;
            }

            f.setTextAreaText(40, 11, f.getLocalizedText(iPlayerTicketsWon));

            if(a.eJ > 5000) a.eJ = 5000;

            if (a.eJ >= 5000) {
                setTallyStep(2);
            }

            if (a.eE.fI() > 0) {
                a.eE.dk(t.xO);
            }

            if (a.eF != null && a.eF.fI() > 0) {
                a.eF.dk(t.xO);
            }

            break;
        }

        case 9:

            ag.iH();

            break;

        default:
            break;
        }
    }

    /**
     * Returns true when the last menu item is visible.
     */
    static boolean isLastItemVisible() {

        // With 10 items and 4 slots the last item shows once a.g reaches 6.
        return (a.g + a.f_2) >= a.e_2;
    }

    /**
     * Creates the four players for a match and sets their seat, panel and
     * control type (local, AI or out) according to the game mode.
     */
    public static void initPlayers() {

        a.hx[0] = 0;
        a.hx[1] = 1;
        a.hx[2] = 2;
        a.hx[3] = 3;
        if(l.wh == 2) {
            l.we = 4;
            // In team mode partners share a value: seat 2 copies seat 0 and seat 3 copies seat 1.
            a.hx[2] = a.hx[0];
            a.hx[3] = a.hx[1];
        }

        for (int h = 0; h < 4; h++) {
            a.hP[h] = new y();
            a.hP[h].LA = a.hL[h];
            a.hL[h].vQ = a.hP[h];
            a.hP[h].LD = 0+h;
            a.hP[h].LE = h;
            // Hands get vS 0..3 from their seat; resetTurnObjects gives the two piles 4 and 5.
            a.hP[h].LA.vS = a.hP[h].LD;

            a.hP[h].Mh = l.vZ;
            a.hP[h].LS = -1;
            a.hP[h].LX = 0;
            a.hP[h].LY = 0;
            a.hP[h].Mg = 0;
            if (a.ht) {
                setPlayerPanelVisible(h, false);
            } else {
                setPlayerPanelVisible(h, true);
            }

            if(a.hs)
            {
                a.hP[h].LC = a.hR[h];
            }
            else if (l.eM()) {

                if (h == 0)
                    a.hP[h].LC = 0;
                else if (a.ei[h] >= a.eh)
                    a.hP[h].LC = 2;
                else
                    a.hP[h].LC = 1;

            }
            else if (l.eN()) {
                if (h == 0)
                    a.hP[h].LC = 0;
                else
                    a.hP[h].LC = 1;
            }
            else if(l.eJ()) {
                if (h == 0)
                    a.hP[h].LC = 0;
                else if (h == 2)
                    a.hP[h].LC = 1;
                else
                    a.hP[h].LC = 2;
            }
            else if (l.eL()) {
                if (h == 0)
                    a.hP[h].LC = 0;
                else if (h == 1)
                    a.hP[h].LC = 2;
                else
                    a.hP[h].LC = 1;
            }
            else if (h == 0)
                a.hP[h].LC = 0;
            else
                a.hP[h].LC = 1;

            a.hP[h].Ml = a.hx[h];
            a.hP[h].Mf = 0;
        }

    }

    /**
     * Updates every player still holding cards and shows the local player's
     * combo value when it changes.
     */
    public static void updatePlayerStats() {

        for (int iPlayer = 0; iPlayer < 4; iPlayer++) {
            if (!(a.hP[iPlayer].LA.vT)) {
                a.hP[iPlayer].gp();
            }
        }

        if (l.vU != 3 && a.hP[0].LX > 1) {
            if (a.hP[0].LX > a.ft) {
                a.fu = true;
            }
            if (a.fm != a.hP[0].LX) {
                ag.showVenueDetails(a.hP[0].LX, 3000);
                a.fm = a.hP[0].LX;
            }
        }

    }

    /**
     * Stops a fly-in slot and marks it as unused.
     *
     * @param index Index to clear
     */
    static void releaseCardSlot(int index) {
        a.ge[index].aP(-1, -1);
        a.gh[index] = -1;
        a.gf[index] = -1;
        // Every slot release must match one a.gj++ from prepareCardSlots or dealCard;
        // noCardsLeft() relies on the count reaching 0.
        a.gj--;
    }

    /**
     * Computes the round results: turn score, round points and the ranking of
     * each player, then clears the scores and updates achievements.
     */
    static void computeRoundScores() {
        updateScores();

        // -1 in a.dx means no turn score was set. It is consumed here (reset to -1), and a
        // negative value such as the -200 from applyStageSettings is clamped to 0.
        if (a.dx == -1) {
            a.ec = 0;
        } else {
            a.ec = a.dx;
            a.dx = -1;
        }

        if (a.ec < 0) a.ec = 0;

        a.ed[l.vW] = a.ec;

        for (int iPlayer = 0; iPlayer < 4; iPlayer++) {
            a.dX[iPlayer] = 1;

            if (a.hP[iPlayer].LC == 2) {
                a.ea[iPlayer] = 0;
                a.eb[l.vW][iPlayer] = 0;
                a.dX[iPlayer] = 4;
            }
            else {
                a.hP[iPlayer].gg();
                a.ea[iPlayer]=(a.hP[iPlayer].LY*a.mf[0]);
                a.eb[l.vW][iPlayer] = a.ea[iPlayer];
                // The place starts at 1 and goes up by one for every active player with a lower
                // a.ei. On equal a.ei the player with the lower index ranks first. With a.ei {10,
                // 5, 10, 0} the places come out {3, 2, 4, 1}. Players with LC == 2 never push
                // anyone down and are themselves put at 4.
                for (int i2 = 0; i2 < 4; i2++) {
                    if ((a.ei[iPlayer] > a.ei[i2] && a.hP[i2].LC != 2)
                        || a.ei[iPlayer] == a.ei[i2] && a.hP[i2].LC != 2 && i2 < iPlayer) {
                        a.dX[iPlayer]++;
                    }
                }
            }
        }

        if (l.vU != 3) aj.fA(a.hP[0].LY);

        if (l.vX == 2) {

            // In team mode only two orders are used. If neither seat 0 nor seat 2 came first,
            // seats 0 and 2 take places 3 and 4; otherwise the fixed order 0, 2, 1, 3 is used.
            if (a.dX[0] != 1 && a.dX[2] != 1) {
                a.dX[0] = 3;
                a.dX[2] = 4;

                a.dX[l.cE(a.hr.LD)] = 2;
            } else {
                a.dX[0] = 1;
                a.dX[2] = 2;
                a.dX[1] = 3;
                a.dX[3] = 4;
            }
        }

        for (int i2 = 0; i2 < 4; i2++) {
            a.dZ[l.vW][i2] = a.dX[i2];
            // a.dY is the inverse of a.dX: it lists the player for each place.
            a.dY[a.dX[i2]-1] = i2;
        }

        // The round scores are cleared only after the ranking and the achievements above have read
        // them.
        for (int i2 = 0; i2 < 4; i2++) {
            a.ei[i2] = 0;
        }

        if (!a.ht && l.vU != 3) {
            switch (l.vX) {

                case 1:
                    if (getCurrentTurnState() == 0) {
                        switch (l.wf) {
                            case 0:
                                ag.checkAchievement(6, -1);
                                break;
                            case 1:
                                ag.checkAchievement(7, -1);
                                break;
                            case 2:
                                ag.checkAchievement(8, -1);
                                break;
                            case 3:
                                ag.checkAchievement(9, -1);
                                break;
                            case 4:
                                ag.checkAchievement(10, -1);
                                break;
                            case 5:
                                ag.checkAchievement(11, -1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        if(l.vX == 3)
        {
            // In elimination the local round score never drops below an earlier round's: after
            // round 1 it is at least round 0's, and after round 2 at least round 1's.
            if(l.vW >= 1 && a.ea[0] < a.eb[0][0])
                a.ea[0] = a.eb[0][0];
            if(l.vW == 2 && a.ea[0] < a.eb[1][0])
                a.ea[0] = a.eb[1][0];
        }
    }

    /**
     * Returns true if the given bit of a.hT is not set.
     *
     * @param bitIndex Bit index
     */
	static boolean isTokenUnset(int bitIndex) {

        return (a.hT & (1 << bitIndex)) == 0;

    }

    /**
     * Updates the texts and states of the visible menu items and the
     * visibility of the scroll buttons.
     */
    static void refreshMenuItems() {

        // Slot i shows item a.g + i.
        for (int i = 0, item = a.g; i < a.f_2; i++, item++) {

            a.b(a.q, a.o[i], a.n[item]);

            if ((a.p[item] & 6) != 0) {
                e.b(a.q, a.o[i], true);
            } else if ((a.p[item] & 1) != 0) {
                f.h(a.q, a.o[i], true);
            } else {
                e.b(a.q, a.o[i], false);
                f.h(a.q, a.o[i], false);
            }

            // This final call decides f.h from bit 1 alone, whatever the branches above set.
            f.h(a.q, a.o[i], (a.p[item] & 1) != 0);
        }

        if(a.s >=0)
            e.e(a.q,a.s,!noPrevItems());
        if(a.t_2 >=0)
            e.e(a.q,a.t_2,!isLastItemVisible());

    }

    /**
     * Clears the stage-end flag and returns to the state stored by finishStage().
     */
    static void returnFromStageEnd() {

        a.eX = false;
        a.eY = true;
        b.X(a.fH);

    }

    /**
     * Applies an animation mode to a sprite frame and optionally caches the frame.
     *
     * @param _sprite Sprite to change
     * @param _iAnimFrame Frame index
     * @param _iMode 0 = none, 1 = stepped with _iDeltaX, 2 = one time
     * @param _iDeltaX Step value for mode 1
     * @param _iKeepOnLastFrame If true, the frame is cached
     */
    static void applySpriteAnim(j _sprite, int _iAnimFrame,
             int _iMode, int _iDeltaX, boolean _iKeepOnLastFrame) {

        if (_iMode != 0) {

            if (_iMode == 1) {

                _sprite.av(_iAnimFrame, _iDeltaX);

            } else if (_iMode == 2) {

                _sprite.cq(_iAnimFrame);

            }

        }

        if (_iKeepOnLastFrame) {

            _sprite.k(_iAnimFrame, 0, -1, -1);

        }

    }

    /**
     * Unlocks the stage selected in the cheat screen with its best score and
     * unlocks the stage after it.
     */
    public static void unlockCheatStage() {
        // a.dv counts from 1: a.dv 7 gives stage 6, which is venue 1, stage 1.
        int iStage = a.dv-1;
        int iVenue = iStage / 5;
        int iStageInVenue = iStage % 5;
        int iBestScore = a.mc[iVenue][iStageInVenue][25];
        int id = iVenue*5+iStageInVenue;

        e.setRecordValue(a.kC+id, iBestScore);
        a.mj[iVenue][iStageInVenue] = 18;

        e.setRecordValue(a.kB+id, 18);

        a.dw = true;
        if(iStageInVenue==3 && iVenue < 5)
            e.setRecordValue(a.kK+iVenue+1, 0);
        else
            e.setRecordValue(a.kK+iVenue, iStageInVenue+1);
        ah.logLine("gamestate_cheat.h:402:Cheat : Stage #"+iStageInVenue+" at venue #"+iVenue+" is unlocked now with highscore of "+iBestScore+" and "+a.mj[iVenue][iStageInVenue]+" stars.");

    }

    /**
     * Allocates the sprite arrays and initializes the sprite tables.
     */
    public static void initSprites() {
    	a.gm = new Image[1];
    	a.gn = new j[201];
    	a.go = new j[2];
    	a.gp = new boolean[201];
    	a.gq = new int[201];
    	a.gr = new int[201];
    	q.initTables(countSprites());
    	for(int i=0; i<a.gt.length;++i) {
    	    q.initSlot(i, a.gt[i]);
    	}
    }

    /**
     * Schedules the background sprite of the given venue and processes the
     * six venue sprite slots.
     *
     * @param s_iSelectedVenue Venue index, or a negative value for none
     */
    static void initVenueMenu(int s_iSelectedVenue) {
        // Slots 76..81 are cleared for all six venues first, so only the selected venue's slot
        // stays scheduled.
        for (int iSprite = 0; iSprite < 6; iSprite++){
            clearPlayerSlot(76 + iSprite);
        }
        if(s_iSelectedVenue >= 0){
            scheduleSpriteLoad(76+s_iSelectedVenue, 1, true, true);
        }

        a.c(76, 6);
    }

    /**
     * Schedules sprite 11 and processes all sprite slots.
     */
    static void resetVenue() {
        scheduleSpriteLoad(11, 1, true, true);
        clearSpriteSlots();
    }

    /**
     * Renders the current gameplay state.
     */
    public static void renderState() {
        switch (a.gG) {

        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 17:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            updateButtons();
            updatePlayerStats();
            renderGameplay();
            break;

        case 8:
            renderCardView();
            break;

        case 15:
        {
            updateButtons();
            updatePlayerStats();
            renderGameplay();
            renderHud();

            // Darkens the frame with alpha 0xB8 behind the pause text.
            ac.cacheTile(0xB8000000);
            ac.drawTiledRegion(t.xw, 0, 0, d.screenWidth, d.screenHeight);

            String sPausedText = f.getText(146);
            // A missing text is treated as empty so the concatenation below does not show "null".
            if(sPausedText == null)
                sPausedText = "";

            if(l.wk == 0) {
                a.a(1, f.getText(144) + sPausedText,
                    d.halfScreenWidth, d.halfScreenHeight, 3, 0);
                break;
            }
            a.a(1, a.hv[l.wk] + " " + f.getText(145) + sPausedText,
                d.halfScreenWidth, d.halfScreenHeight, 3, 0);
            break;
        }

        case 18:
            drawFadeOverlay();
            break;

        default:
            break;
        }

    }

    /**
     * Renders the live match layer: the turn indicator, piles, hands, player
     * panels and all gameplay animations, and tracks their screen rectangles.
     */
    public static void renderHud() {
        if (a.gG == 1
                || a.gG == 8
                || a.gG == 19
                || a.gG == 20) {
            a.t(3);

            if (a.hz.fM() == 2 && a.hz.fU()) {
                a.hz.aP(4 + a.hP[a.gL].LD, -1);
                a.hA.aP(4 + a.hP[a.gL].LD, -1);
            }
            else if (a.hz.fM() == 3 && a.hz.fU()) {
                a.hz.aP(8 + a.hP[a.gL].LD, -1);
                a.hA.aP(4 + a.hP[a.gL].LD, -1);
            }
            else if (a.hz.fM() < 0) {
                if (l.wa) {
                    a.hz.aP(4 + a.hP[a.gL].LD, -1);
                    a.hA.aP(4 + a.hP[a.gL].LD, -1);
                } else {
                    a.hz.aP(8 + a.hP[a.gL].LD, -1);
                    a.hA.aP(8 + a.hP[a.gL].LD, -1);
                }
            }
            else if (a.hz.fU()) {
                if (l.wa) {
                    a.hz.aP(4 + a.hP[a.gL].LD, -1);
                    a.hA.aP(4 + a.hP[a.gL].LD, -1);
                } else {
                    a.hz.aP(8 + a.hP[a.gL].LD, -1);
                    a.hA.aP(8 + a.hP[a.gL].LD, -1);
                }
            }

            a.hz.fV();
            a.hz.dC(t.xO);
            a.u(3);
        }

        if ((a.fs != null) && (a.fs.fM() >= 0)) {
            a.fs.fV();
            a.fs.dC(t.xO);
        }

        a.hN.ez();
        a.hM.eA();

        for(int iPid = 0; iPid < 4; iPid++)
        {
            if(!(a.hP[iPid].LA.vT))
                a.hP[iPid].n(true);
        }
        for(int iPid = 0; iPid < 4; iPid++)
        {
            if(a.hP[iPid].Mt)
            {
                if(iPid == a.gL)
                {
                    a.gn[199].d(t.xw, 0, a.aT[iPid].xo+(0), a.aT[iPid].xp-9, 0);
                    if(a.hs == false)
                        a.a(t.xw, a.lF[10][13+iPid], 10, 13+iPid, false, 0, 0);
                    else
                        a.a(t.xw, a.lF[10][13+a.hP[a.gL].LD], 10, 13+a.hP[a.gL].LD, false, 0, 0);
                }
                drawPlayerPanel(iPid);
            }
        }

        if (a.gG == 4)
            drawTurnAnimation();

        if ((a.gO != null) && (a.gO.fM() >= 0)) {
            a.gO.fV();
            a.a(a.gO, a.gT);
            a.gO.dC(t.xO);
            int[] tempBounds = getSpriteBounds(a.gO);
            // If the new bounds lie strictly inside the previous ones, a.hq keeps the previous
            // rectangle. Otherwise a.hq gets the union of old and new, so the area the sprite left
            // is covered too. a.hp always ends with the newest bounds.
            if (containsRect(a.hp[1], tempBounds)) {
                a.hq[1] = a.hp[1];
                a.hp[1] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        a.hp[1][0], a.hp[1][1], a.hp[1][2], a.hp[1][3]);
                a.hp[1] = tempBounds;
                a.hq[1] = newCoords;
            }
        }

        if ((a.ii != null) && (a.ii.fM() >= 0)) {
            a.ii.fV();
            a.ii.dC(t.xO);

            int[] tempBounds = getSpriteBounds(a.ii);
            int iRect = 2;

            if (containsRect(a.hp[iRect], tempBounds)) {
                a.hq[iRect] = a.hp[iRect];
                a.hp[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        a.hp[iRect][0], a.hp[iRect][1], a.hp[iRect][2], a.hp[iRect][3]);
                a.hp[iRect] = tempBounds;
                a.hq[iRect] = newCoords;
            }
        }

        if ((a.hK != null) && (a.hK.fM() >= 0)) {
            a.hK.fV();
            a.hK.dC(t.xO);

            int[] tempBounds = getSpriteBounds(a.hK);
            int iRect = 3;

            if (containsRect(a.hp[iRect], tempBounds)) {
                a.hq[iRect] = a.hp[iRect];
                a.hp[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        a.hp[iRect][0], a.hp[iRect][1], a.hp[iRect][2], a.hp[iRect][3]);
                a.hp[iRect] = tempBounds;
                a.hq[iRect] = newCoords;
            }
        }

        if ((a.hB != null) && (a.hB.fM() >= 0)) {
            a.hB.fV();
            a.hB.dC(t.xO);
        }

        if ((a.gZ != null) && (a.gZ.fM() >= 0)) {
            a.gZ.fV();
            a.a(a.gZ, 33);
            a.gZ.dC(t.xO);
            int[] tempBounds = getSpriteBounds(a.gZ);

            if (containsRect(a.hp[0], tempBounds)) {
                a.hq[0] = a.hp[0];
                a.hp[0] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        a.hp[0][0], a.hp[0][1], a.hp[0][2], a.hp[0][3]);
                a.hp[0] = tempBounds;
                a.hq[0] = newCoords;
            }
        }

        if ((a.fr != null) && (a.fr.fM() >= 0)) {
            a.fr.fV();
            a.fr.dC(t.xO);
        }

        for(int iSprite = 0; iSprite < a.hD.length; ++iSprite)
        {
            if(a.hD[iSprite].fM() >= 0)
            {
                a.hD[iSprite].fV();
                a.hD[iSprite].dC(t.xO);

                int[] tempBounds = getSpriteBounds(a.hD[iSprite]);
                int iRect = 4;

                if (containsRect(a.hp[iRect], tempBounds)) {
                    a.hq[iRect] = a.hp[iRect];
                    a.hp[iRect] = tempBounds;
                } else {
                    int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                            a.hp[iRect][0], a.hp[iRect][1], a.hp[iRect][2], a.hp[iRect][3]);
                    a.hp[iRect] = tempBounds;
                    a.hq[iRect] = newCoords;
                }
            }
        }

        if(a.gP.fM() >= 0)
        {
            a.gM = true;
            a.gP.fV();
            a.a(a.gP, a.gU);
            a.gP.dC(t.xO);
        }

        if(a.gQ.fM() >= 0)
        {
            a.gQ.fV();
            a.gQ.dC(t.xO);

            a.a(a.gQ, a.gV);

            int[] tempBounds = getSpriteBounds(a.gQ);
            int iRect = 5;

            if (containsRect(a.hp[iRect], tempBounds)) {
                a.hq[iRect] = a.hp[iRect];
                a.hp[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        a.hp[iRect][0], a.hp[iRect][1], a.hp[iRect][2], a.hp[iRect][3]);
                a.hp[iRect] = tempBounds;
                a.hq[iRect] = newCoords;
            }
        }

        if(a.gR != null && a.gR.fM() >= 0)
        {
            a.an();

            a.gR.fV();
            a.a(a.gR, a.gW);
            a.gR.dC(t.xO);
        }

        for(int i = 0; i < 6; ++i)  {
            int iFirstRect = 6;
            if(a.gY[i] != null && a.gY[i].fM() >= 0)
            {
                a.gY[i].fV();
                a.gY[i].dC(t.xO);

                if(i < 4)
                {
                    int[] tempBounds = getSpriteBounds(a.gY[i]);

                    if (containsRect(a.hp[iFirstRect + i], tempBounds)) {
                        a.hq[iFirstRect + i] = a.hp[iFirstRect + i];
                        a.hp[iFirstRect + i] = tempBounds;
                    } else {
                        int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                                a.hp[iFirstRect + i][0], a.hp[iFirstRect + i][1], a.hp[iFirstRect + i][2],
                                a.hp[iFirstRect + i][3]);
                        a.hp[iFirstRect + i] = tempBounds;
                        a.hq[iFirstRect + i] = newCoords;
                    }
                }
            }
        }

        if (a.hb && a.gG == 5) {
            if (a.gG != 4 && !a.he) {
                e.c(32, 2, true);
                e.L(9, 1);
                e.aI(9);
            } else {
                e.c(32, 2, false);
                e.L(9, 0);
            }
        }

        if(a.hP[a.gL].LC == 0 && a.gN <= 0){

            if (a.hb && !a.hP[a.gL].LU && a.gG == 4) {
            }
            if (a.hc) {
            }
            if (l.wl > 0 && l.eQ()) {
            }
        }

        if (a.if_ && a.gG != 17 && a.gI != 17
                    && (a.gF != 1 || !a.hP[l.eT()].LI ||
                     a.hP[l.eT()].LG || a.hP[l.eT()].LA.eu() >= 2)) {

            a.if_ = false;
            a.gM = true;
        }

    }

    /**
     * Loads or frees a sprite according to its load flag and the requested action.
     *
     * @param SpriteID Sprite ID
     * @param iAction 0 = load and free, 1 = free only, 2 = load only
     * @return true if the sprite was loaded or freed
     */
    static final boolean isSpriteFlagSet(int SpriteID, int iAction) {

         boolean loaded_sprite = false;
         final int spr = SpriteID;
         final int PaletteMask = a.gq[spr];
         boolean isAlloc = false;
         boolean isUnloaded = false;

         isAlloc = iAction == 0 || iAction == 2;

         isUnloaded = iAction == 0 || iAction == 1;

         ah.logLine("... ## spriteBatchLoad_executeLoadUnload() - Sprite: " + spr);

         // A set load flag only loads, and a cleared flag only frees. Action 1 never loads and
         // action 2 never frees. Sprite 200 is never freed here.
         if ( a.gp[spr] ) {

             if (isAlloc && a.gn[spr] == null) {

                 ah.logLine("... ## Loading sprite " + spr + " - PaletteMask:" + a.gq[spr] + " ##");

                 a.gn[spr] = loadSprite(spr, a.gq[spr], (a.gr[spr] & 1) != 0, (a.gr[spr] & 2) != 0);

                 loaded_sprite = true;

             }
         } else {

             if (isUnloaded
                && a.gn[spr] != null && spr != 200 )
             {
                 a.gn[spr].dZ();
                 a.gn[spr] = null;

                 loaded_sprite = true;

                 ah.logLine("... ## Freeing sprite " + spr + " ##");
             }
         }

         return loaded_sprite;
     }

    /**
     * Draws a fullscreen black overlay whose opacity follows the 800 ms transition timer.
     */
    public static void drawFadeOverlay() {

        int iFade;

        iFade = a.hV;

        // Alpha follows a.hV over 800 ms: 400 ms gives 255 * 400 / 800 = 127. updateTransition
        // caps a.hV at 800, so alpha never exceeds 255.
        ac.cacheTile(((255 * iFade / 800) << 24) & 0xFF000000);
        ac.drawTiledRegion(t.xw, 0, 0, d.screenWidth, d.screenHeight);
    }

    /**
     * Returns the number of sprite slots: the fixed ones plus the entries of type 1.
     */
    public static int countSprites() {

        int nSprites = 0;

        nSprites+= a.gt.length;

        // Entries of type 1 get sprite indices after the fixed a.gt entries. findSpriteIndex
        // numbers them in the same order, so the two must stay in step.
        for(int i = 0;i<a.gx.length;++i) {
            if(a.gx[i][2] == 1) ++nSprites;
        }

        return nSprites;
    }

    /**
     * Advances the animation of a player leaving the match: a delay, the
     * movement off screen, then removing the player and choosing the winner
     * when only one side remains.
     */
    static void updateStageTransition() {

        switch (a.fz) {
        case 0:
            a.fA--;

            if (a.fA <= 0) {
                a.fz = 1;
            }
            break;

        case 1:
        {
            y pPlayer = a.hP[l.wk];

            a.fB += a.fD;
            a.fC += a.fE;

            boolean bReset = false;
            switch (l.wk) {
            case 0:
                // Each seat leaves in its own direction. Seat 0 ends past 160 on a.fC, seat 2 past
                // -160, seat 1 below -180 on a.fB, and seat 3 above 180.
                if (a.fC > 160) {
                    bReset = true;
                }
                break;

            case 1:
                if (a.fB < -180) {
                    bReset = true;
                }
                break;

            case 2:
                if (a.fC < -160) {
                    bReset = true;
                }
                break;

            case 3:
                if (a.fB > 180) {
                    bReset = true;
                }
                break;

            default:
                break;
            }

            if (bReset) {
                a.fz = 2;
            }
            break;
        }

        case 2:
            a.fB = 0;
            a.fC = 0;
            a.fD = 0;
            a.fE = 0;

            // If the local player leaves, the first remaining opponent becomes the winner. If an
            // opponent leaves and only the local player remains, the local player wins.
            if (l.wk == 0) {

                a.hP[l.wk].LC = 2;

                for(int i = 1; i < 4; ++i)
                {
                    if(a.hP[i].LC!=2) {
                        a.hr = a.hP[i];
                        aj.fE(7);
                        break;
                    }
                }

            } else {

                int bOnlyLocalLeft = 1;
                for(int i = 1; i < 4; ++i)
                {
                    if(a.hP[i].LC!=2&&i!=l.wk) {
                        bOnlyLocalLeft = 0;
                        break;
                    }
                }

                a.hP[l.wk].LC = 2;

                if (bOnlyLocalLeft != 0) {
                    a.hr = a.hP[0];
                    aj.fE(7);
                }

                e.dv();
            }
            a.k(1);

            break;

        default:
            break;
        }
    }

    /**
     * Handles key input on the cheat screen: moves the selection, confirms it,
     * or toggles the cheat mode.
     */
    static void handleCheatInput() {

        if (e.isDeviceClassD()) {
            if (a.io > 0) {
                e.f(57, a.dz);
                e.b(57, a.dz);
            }
        } else
        if (e.isDeviceClassE()) {
            if (a.io < a.dz.length - 1) {
                e.c(57, a.dz);
                e.b(57, a.dz);
            }
        } else
        if (e.isDeviceClassG() || e.isDeviceClassF()) {
        } else
        if (e.isDeviceClassC() == true) {
            a.e(57, 5, a.dz[a.io]);
        } else
        if (e.isDeviceClassH() == true) {
            ah.logLine("gamestate_cheat.h:452:CHEAT PRESSED");
            a.pc = !a.pc;
            // Turning cheat mode off goes back to a.x_2, through b.R when a stage was unlocked and
            // b.X otherwise.
            if(a.pc)
                b.X(47);
            else if (a.dw)
                b.R(a.x_2);
            else
                b.X(a.x_2);
        }

    }

    /**
     * Returns 3, 2, 1 or 0 stars for the stage score measured against the
     * thresholds used outside the campaign.
     */
    static int getTierForStageAlt() {

        int iScore;

        iScore = getStagePoints();
        if (iScore >= a.me[5])
            return 3;
        if (iScore >= a.me[6])
            return 2;
        if (iScore >= a.me[7])
            return 1;

        return 0;

    }

    /**
     * Drives the IGP screen.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave)
     */
    public static void updateIgp(int i) {

        if (i == 0) {

            e.aN(1);

            a.H();

            a.E = true;

            if(a.P) {

                ab.gO();

                a.P = false;

            } else {

                if (a.eO == null) {

                    a.eP = a.gn[200].ch(3);

                    a.eO = a.gn[200].ch(4);

                }

                ab.a(a.eO, a.eP);

                ab.a(null, null, a.eO);

                ab.f(f.getText(21), 0);

            }

        }

        if (i == 2) {

            try {
                if(x.dN(0))
                    e.aN(1);
            }
            catch(Exception ex) {
                ah.logLine("gamestate_igp.h:89:coud not dedicated whether the music is playing or not. Exeption "+ex.toString());
            }

            // Each key pair maps to one element ID; 0 means no element.
            int iSoftKey = ah.getLowestPressedKey();
            int iElem = 0;

            switch(iSoftKey)
            {
                case 1:
                case 8:
                    iElem = 21;
                break;

                case 2:
                case 14:
                    iElem = 32;
                break;

                case 3:
                case 10:
                    iElem = 23;
                break;

                case 4:
                case 12:
                    iElem = 24;
                break;

                case 5:
                case 11:
                    iElem = 25;
                break;

                case 19:
                    iElem = 26;
                break;

                default:
                break;
            }

            if(ab.ej(iElem))
            {
                ae.hA();
                b.N(2);
            }

        }

        if (i == 3) {

            ab.paint(t.xw);

        }

        if (i == 4) {

            a.E = false;

            a.T = true;

        }

    }

    /**
     * Returns the score value of a card type: its number up to 9, 20 for
     * types 10 to 12, 50 for types 13 and 14.
     *
     * @param pCard Card type
     */
    public static int cardScore(int pCard)
    {
        int iScore = 0;
        // Types 0..9 score their own number, 10..12 score 20, 13 and 14 score 50, and any type
        // above 14 scores 0.
        if(pCard <= 9)  iScore = pCard;

        else if(pCard <= 12) iScore = 20;
        else if(pCard <= 14)  iScore = 50;

        return iScore;
    }

    /**
     * Returns true when the menu is scrolled to its first item.
     */
    static boolean noPrevItems() {

        return a.g <= 0;

    }

    /**
     * Returns the X offset of a fly-in position.
     *
     * @param cRow Group index
     * @param cCol Position index
     */
    static final int getCardType(int cRow, int cCol) {

        // Position k sits at index 2k (X) and 2k+1 (Y) of the group's row.
        return a.gc[cRow][cCol*2];
    }

    /**
     * Advances the sequence that picks the value of the current turn: a short
     * wait, the local player's input or the AI's choice, then the two animations
     * before moving to the next gameplay state.
     */
    public static void updateTurnState() {

        if (a.hO != null && a.hO.Ne) {
            return;
        }

        if (a.hH && a.hO == null) {
            a.hH = false;
        }

        switch (a.hE) {

        case 0:

            if (a.hP[a.gL].LA.vS == 0) {
                a.hP[a.gL].LZ = 0;
                a.hG = 24;
            }
            // The post-increment makes the wait 11 calls: hF values 0 through 10.
            if (a.hF++ >= 10) {
                a.hE = 1;
                a.hF = 0;
            }
            break;

        case 1:

            if (a.hP[a.gL].LC == 0) {

                if (a.fp) {

                    // When the timer runs out the local player gets a random value 1..5; it is
                    // taken on the same frame through a.hj.
                    a.hj = ah.randomRange(1, 5);

                    String str = f.getText(373);

                    a.lW[0] = e.getHintText(a.hj);

                    a.a(f.a(str, a.lW, '#'), 3000);

                }
                ah.getLowestPressedKey();

                if (a.hj != 0) {
                    disableTurnMatch();

                    if (a.hG > 0) {
                        a.hG = 0;
                    }

                    if (a.hG <= 0) {
                        a.gK = a.hj;
                        a.hP[a.gL].LZ = 0;
                        a.hE = 2;
                        a.hF = 0;

                        a.hN.vN.MJ = a.gK;
                        a.hj = 0;

                        e.e(10, 26, false);
                        e.e(10, 27, false);
                        e.e(10, 28, false);
                        e.e(10, 29, false);
                        e.L(5, 0);
                        e.L(6, 0);
                        e.L(7, 0);
                        e.L(8, 0);

                        a.hN.vN.ea(a.hN.vS);
                    }
                }
                break;
            }
            if (a.hP[a.gL].LZ > 0) {

                a.gK = a.hP[a.gL].LZ;

            }
            else {

                // An AI without a preset value in LZ picks 1..5 at random.
                a.gK = ah.randomRange(1, 5);

            }

            a.hN.vN.MJ = a.gK;

            a.hE = 2;
            a.hF = 0;

            break;

        case 2:
        {
            int iAnim;
            if (a.gJ == 13) {
                iAnim = 8;
            } else {
                iAnim = 9;
            }
            if (a.hC.fM() != iAnim) {
                a.hC.aP(iAnim, 1);
                a.a(10, false);
            }
            if (a.hC.fU()) {
                a.hE = 3;
                a.hF = 0;
                a.hC.aP(-1, -1);
            }
            break;
        }

        case 3:

            if (a.gS.fM() < 0) {
                a.gS.a(a.gn[75]);

                a.gS.dB(a.gK);
                a.gS.aP(1, 1);
                // a.gX follows the picked value: value 1 gives 24 and value 5 gives 28.
                a.gX = 24 + (a.gK - 1);

                a.an();
            }

            if (a.gS.fU()) {
                a.gS.aP(-1, -1);
                a.gM = true;

                if (a.hu) {
                    e.dv();
                    e.dv();

                    a.hu = false;
                }
                if (a.hb) {
                    a.hP[a.gL].LR = -1;

                    a.k(5);
                    break;
                }

                a.k(20);

            }
            break;

        default:
            break;
        }

    }

    /**
     * Sets up the result part of the debriefing screen: the local player's
     * avatar, its animation and the result text.
     */
    static void setupTallyView() {

        f.g(40, 3, true);
        f.f(40, 1, true);
        f.d(a.lN, 40, 4);

        f.f(40, 2, true);

        a.eB = a.aT[0];

        if(a.aT[0] != null)
        {
            // Centres the avatar in the a.lN rectangle and moves it 5 px down.
            a.aT[0].xo = (a.lN[2]+a.lN[0])/2;
            a.aT[0].xp = ((a.lN[3]+a.lN[1])/2)+5;
            a.aT[0].k(false);
        }

        String str;

        if (l.vX != 1 && l.vX != 2)
        {
            if (l.vX != 6 && l.vX != 7 && l.vX != 11)
            {
                str = f.getText(289 + a.dX[0] - 1);
                a.eB.cO(a.eB.xb[11]);
                a.eB.p(11, true);
            }
            else
            {
                str = f.getText(314);
                a.eB.cO(a.eB.xb[11]);
                a.eB.p(11, true);
            }
        }
        else
        {
            boolean hasWon;

            if(l.vX == 1)
                hasWon = a.dX[0] == 1;
            else
                hasWon = a.hr == a.hP[0] || a.hr == a.hP[2];

            if(hasWon) {
                str = f.getText(425);
            }
            else {
                str = f.getText(517);
            }

            if(hasWon) {
                a.eB.cO(a.eB.xb[13]);
                a.eB.p(13, true);
            }
            else {
                a.eB.cO(a.eB.xb[1]);
                a.eB.p(24, true);
            }
        }

        if(a.eC != -1)
        {
            a.eB.cO(a.eB.xb[a.eC]);
            a.eB.p(a.eC, true);
        }

        f.setTextAreaText(40, 3, str);

    }

    /**
     * Adds an item with its text ID and state flags to the menu.
     *
     * @param iTextId Text ID of the item
     * @param iFlags State flags of the item
     */
    static void addMenuItem(int iTextId, int iFlags) {

        // At most 15 items fit.
        ah.assertCondition(a.e_2 < 15, "menu_addItem() - Tried to add too many items (max:15)");

        a.n[a.e_2] = iTextId;
        a.p[a.e_2] = iFlags;
        a.e_2++;

    }

    /**
     * Returns the union of two rectangles (left, top, right, bottom). An empty
     * rectangle is ignored.
     *
     * @param aX First rect left
     * @param aY First rect top
     * @param aRight First rect right
     * @param aBottom First rect bottom
     * @param bX Second rect left
     * @param bY Second rect top
     * @param bRight Second rect right
     * @param bBottom Second rect bottom
     */
    public static int[] unionRect(int aX, int aY, int aRight, int aBottom, int bX, int bY, int bRight, int bBottom) {

        int[] rect = new int[4];

        // A rectangle with zero width or height counts as empty, so only the other one is
        // returned. The all-zero rect from getSpriteBounds for a sprite with no animation is
        // handled this way. For {0,0,10,10} and {5,5,20,8} the union is {0,0,20,10}.
        if (aRight == aX || aBottom == aY) {

            return new int[]{bX, bY, bRight, bBottom};

        }

        else if (bRight == bX || bBottom == bY) {

            return new int[]{aX, aY, aRight, aBottom};

        }

        rect[0] = aX < bX ? aX : bX;

        rect[1] = aY < bY ? aY : bY;

        rect[2] = aRight > bRight ? aRight : bRight;

        rect[3] = aBottom > bBottom ? aBottom : bBottom;

        return rect;
    }

    /**
     * Returns the sprite index of the image entry with the given keys, or -1.
     *
     * @param x First key
     * @param y Second key
     */
    public static int findSpriteIndex(int x, int y) {

        int index = 0;
        index+= a.gt.length;

        // The index of a type 1 entry is a.gt.length plus the count of type 1 entries before it.
        // Type 2 entries carry their sprite index in column 3 instead.
        for(int i =0; i < a.gx.length; i++)
        {
            if(a.gx[i][2] == 1)
            {
                if(a.gx[i][0] == x&&a.gx[i][1] == y) return index;
                index++;
            }
            else
            {
                if(a.gx[i][2] == 2&&a.gx[i][0] == x&&a.gx[i][1] == y)
                    return a.gx[i][3];
            }
        }

        return -1;

    }

    /**
     * Loads a sprite with the given palette and options.
     */
    static j loadSprite(int _spr, int _iPaletteMask, boolean _bWithMask, boolean _bWithBitDepth) {

        return a.a(_spr, _iPaletteMask, 0, 0, _bWithMask, _bWithBitDepth);

    }

    /**
     * Marks a sprite to be loaded with the given palette and options.
     *
     * @param id Sprite ID to schedule
     * @param paletteMask Palette to apply
     * @param scheduleLoad Option bit 1
     * @param schedulePalette Option bit 2
     */
    static final void scheduleSpriteLoad(int id, int paletteMask, boolean scheduleLoad, boolean schedulePalette) {

        a.gp[ id ] = true;
        a.gq[ id ] = paletteMask;

        a.gr[ id ] = 0;
        // Bit 1 is read back in isSpriteFlagSet as the mask option and bit 2 as the bit-depth
        // option of loadSprite.
        a.gr[ id ] |=  ( scheduleLoad    ? 1 : 0 );
        a.gr[ id ] |=  ( schedulePalette ? 2 : 0 );
    }

    /**
     * Processes all sprite slots.
     */
    static final void clearSpriteSlots() {

        // Covers every sprite slot, 0 .. a.gp.length.
        a.a(0, a.gp.length, false, 0);

    }

    /**
     * Moves the players to their new seats and then shows the message naming
     * the player whose turn it is.
     */
    public static void animateTurnOrder() {

        switch (a.fI) {
        case 0:

            a.fg = true;

            a.an();

            if (a.fJ == 0) {

                for(int i = 0; i < 4; ++i)
                {
                    // Seats are filled starting at l.eS(), wrapping at 4.
                    a.hP[(l.eS()+i)%4].Mo = g.pointsA[0+i][0];
                    a.hP[(l.eS()+i)%4].Mp = g.pointsA[0+i][1];
                    // The step is a twentieth of the distance, for example 5 per frame for a 100
                    // px move. It is applied per frame, so after 500 ms the seats are set to the
                    // exact target whatever the frame count.
                    a.hP[(l.eS()+i)%4].Mj = (a.hP[(l.eS()+i)%4].Mo-a.hP[(l.eS()+i)%4].Mm)/20;
                    a.hP[(l.eS()+i)%4].Mk = (a.hP[(l.eS()+i)%4].Mp-a.hP[(l.eS()+i)%4].Mn)/20;
                }

            } else if(a.fJ < 500) {

                for(int i = 0; i < 4; ++i)
                {
                    a.hP[i].Mm +=a.hP[i].Mj;
                    a.hP[i].Mn +=a.hP[i].Mk;
                }

            }
            else if (a.fJ >= 500) {

                for(int i = 0; i < 4; ++i)
                {
                    a.hP[i].Mm = a.hP[i].Mo;
                    a.hP[i].Mn = a.hP[i].Mp;
                }
                a.fI++;

            }
            break;

        case 1:
        {
            a.fg = true;
            a.fJ = 0;

            e.dv();

            a.fI++;

            a.M();

            for (int i = 0; i < 4; i++) {
                f.g(10, 13+i, false);
            }

            a.a(29, false);
            String pMsg = f.getText(642);
            a.lW[0] = "\\2"+a.hv[a.gL]+"\\0";

            f.setTextAreaText(10, 31, f.a(pMsg, a.lW, '#'));

            e.dA();

            break;
        }

        case 2:

            a.fg = true;

            if (e.isDeviceClassC() == true) {

                f.paintButtonRect(new int[4], 0, 7, 0, 0);

                if (e.isDeviceClassC()) {
                    a.a(16, false);
                    a.fI++;
                }
            }

            if (a.fj == true) {
                a.fj = false;
            }
            break;

        case 3:

            a.fI++;
            break;

        case 4:

            f.g(10, 31, false);

            for (int i = 0; i < 4; i++) {
                f.g(10, 13+i, true);
            }

            a.k(a.ic);
            a.fI = 0;
            a.fd = true;
            a.fe  = true;
            a.fi = false;
            break;

        default:
            break;
        }

        a.fJ +=t.xO;

    }

    /**
     * Returns the stars (0 to 3) earned by the stored best score of a stage.
     *
     * @param iID Venue index
     * @param i1 Stage index within the venue
     */
    static int getStageStars(int iID, int i1) {
        int pts = getVenueHighScore(iID, i1);

        // Columns 25, 26 and 27 hold the 3, 2 and 1 star thresholds, highest first, so the checks
        // must run in this order.
        if (pts >= a.mc[iID][i1][25]) {
            return 3;
        }
        if (pts >= a.mc[iID][i1][26]) {
            return 2;
        }
        if (pts >= a.mc[iID][i1][27]) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the stage select overlays: the selected stage avatar, the new
     * stage animation and the sparkles.
     */
    static void drawStageSelectOverlay() {

        if (a.dM != null && a.dP) {

            int posX = f.i(28, 13 + a.mk*3, 2) + a.mk*0;
            short posY = f.i(28, 13 + a.mk*3, 3);

            a.dM.aO(posX, posY);
            a.dM.fV();

            if (e.isButtonPressed(28, 13 + a.mk*3))
                a.gn[34].d(t.xw, 18, a.dM.Ko, a.dM.Kp, 0);
        }

        if(a.dN != null && !a.dN.fU())
            a.dN.fV();

        if(a.dN != null && a.dS && a.dN.fU())
        {
            a.dS = false;

            a.i(1);
            int i = a.mc[l.wf][1][0];

            e.c(28, 16, true);

            f.d(28, 16, 6, i);
        }
        if (a.dR) {
            a.dQ.a(t.xw, a.gn[195], 8, 0, 0, false);
        }

    }

   /**
    * Processes all sprite slots.
    */
    static void clearCardArrays() {
       clearSpriteSlots();
   }

    /**
     * Renders the gameplay screen for the turn order animation and moves the
     * hands that belong to the draw pile.
     */
    public static void renderCardView() {

        updateButtons();

        updatePlayerStats();

        renderGameplay();

        a.hN.ez();

        for (int h = 0; h < 4; h++) {
            if (a.hP[h].LA.vS == 0) {
                a.hP[h].gq();
            }
        }

    }

    /**
     * Draws the animations of the value-pick sequence of the current turn.
     */
    public static void drawTurnAnimation() {

        if (a.hO != null && a.hO.Ne) {
            return;
        }

        switch (a.hE) {

        case 0:

            if (a.hP[a.gL].LZ == 0) {
            }
            break;

        case 1:

            if (a.hP[a.gL].LC == 0) {

                if (a.hP[a.gL].LZ == 0) {
                }

                if (a.hG != 24 && a.hP[a.gL].LZ != 0 && a.hG <= 0) {
                    a.hN.vN.ea(a.hN.vS);
                }

            }
            else {
                a.hN.vN.ea(a.hN.vS);
            }

            break;

        case 2:

            a.hC.fV();
            a.hC.dC(t.xO);

            break;

        case 3:

            a.gS.fV();
            if(a.gS.fM() >= 0) {
                a.a(a.gS, a.gX);
            }
            a.gS.dC(t.xO);
            break;

        default:
            break;
        }

    }

    /**
     * Switches the debriefing tally to the given step and prepares its texts
     * and effects.
     *
     * @param _eI Tally step
     */
    static void setTallyStep(int _eI) {

        a.eI = _eI;
        a.eJ = 0;

        switch (_eI) {

        case 1:

            a.eE = v.a(15, 200, 1500, f.i(40, 11, 2), f.i(40, 11, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;

        case 2:
        {
            a.eC = -1;

            int a_tier;
            if (l.vU == 1) {
                a_tier = getTierForStage();
            }
            else {
                a_tier = getTierForStageAlt();
            }

            switch (a_tier) {

                case 0:
                    a.eC = 23;
                    break;

                case 1:
                    a.eC = 6;
                    break;

                case 2:
                    a.eC = 3;
                    break;

                case 3:
                    a.eC = 13;
                    break;

                default:
                    break;
            }

            a.eB.cO(a.eB.xb[a.eC]);
            a.eB.p(a.eC, true);

            a.eE = v.a(15, 200, 1500, f.i(40, 11, 2), f.i(40, 11, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;
        }

        case 4:

            a.a(11, false);
            f.f(40, 7, true);
            f.g(40, 15, true);
            f.g(40, 14, true);

            if (l.vX == 6) {

                f.g(40, 16, true);
                f.g(40, 17, true);
                f.setTextAreaText(40, 16, f.getText(309));

            } else if (l.vX == 7) {

                f.g(40, 16, true);
                f.g(40, 17, true);
                f.setTextAreaText(40, 16, f.getText(313));

            } else if (l.vX == 11) {

                if (a.eN == 1) {

                    f.g(40, 16, true);
                    f.g(40, 17, true);
                    f.setTextAreaText(40, 16, f.getText(310));

                } else if (a.eN == 0) {

                    f.g(40, 20, true);
                    f.g(40, 21, true);
                    f.setTextAreaText(40, 20, f.getText(313));

                }

            } else if (a.eN == 1) {

                f.g(40, 16, true);
                f.g(40, 17, true);
                f.setTextAreaText(40, 16, f.getText(310));

            } else if (a.eN == 0) {

                f.g(40, 20, true);
                f.g(40, 21, true);
                f.setTextAreaText(40, 20, f.getText(311));

            }

            a.eE = v.a(15, 200, 1500, f.i(40, 15, 2), f.i(40, 15, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;

        case 6:

            a.eE = v.a(15, 200, 1500, f.i(40, 19, 2), f.i(40, 19, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;

        case 7:

            a.eE = v.a(15, 200, 1500, f.i(40, 15, 2), f.i(40, 15, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;

        case 8:

            if (getStagePoints() != 0) {
                a.a(22, false);
            }

            f.g(40, 15, true);
            f.f(40, 6, true);
            f.f(40, 5, true);
            f.f(40, 8, true);
            f.g(40, 12, true);
            f.g(40, 11, true);

            f.setTextAreaText(40, 12, "+ ");

            a.ex = 4;

            a.eE = v.a(15, 200, 1500, f.i(40, 15, 2), f.i(40, 15, 3),
                       1, 1, -t.toFixedPoint(600), t.toFixedPoint(600),
                       -t.toFixedPoint(300), t.toFixedPoint(300), 0, 0, -1, -1, 8);

            a.eE.fH();

            break;

        case 9:

            a.nc = a.mX;
            e.e(40, 25, true);

            a.ee = true;
            a.ef = true;

            a.a(true);
            if (isNextStageUnlocked())
            {
                e.e(40, 26, true);
            }

            if (f.getTotalMenuCount() >= 90) {
                ag.checkAchievement(5, -1);
            }

            break;

        default:
            break;
        }

    }

    /**
     * Returns true if the first rectangle strictly contains the second one.
     *
     * @param aBounds left, top, right, bottom of the first rect
     * @param bBounds left, top, right, bottom of the second rect
     */
    public static boolean containsRect(int[] aBounds, int[] bBounds) {
        // Strict containment: a rectangle that shares an edge with the other is not inside it.
        if (aBounds[0] < bBounds[0] && aBounds[1] < bBounds[1] && aBounds[2] > bBounds[2]
            && aBounds[3] > bBounds[3]) return true;

        return false;

    }

    /**
     * Moves the cards of the discard pile, except its top card, back to the draw pile.
     */
    public static void moveDiscardToDrawPile() {

        // Stops with one card left on the discard pile. Each pass moves the card at index 0 to
        // index 0 of the draw pile.
        while (a.hN.vN.MH != null) {

            k.a(a.hN, 0, a.hM, 0);

        }
        a.gM = true;

    }

    /**
     * Deals a released fly-in slot again at a new random position of its group.
     *
     * @param cardID Slot index
     */
    static void dealCard(int cardID) {

        int timerex = a.gi;
        int iGroup = getCardRow(cardID);
        a.gh[cardID] = timerex;
        int k;
        // Needs a free position in the group, or the loop never ends. The delay is set to the
        // current time a.gi, so the slot starts moving on the next tick.
        do {
            k = ah.randomRange(0, a.gg - 1);
        } while (isCardUsed(iGroup, k));
        a.gf[cardID] = k;
        int offsetX = getCardType(iGroup, k);
        int offsetY = getCardY(iGroup, k);
        a.ge[cardID].aP(a.gd, 1);
        a.ge[cardID].aO(d.halfScreenWidth + offsetX, d.halfScreenHeight + offsetY);
        a.gj++;

    }

    /**
     * Returns the Y offset of a fly-in position.
     *
     * @param cRow Group index
     * @param cCol Position index
     */
    static final int getCardY(int cRow, int cCol) {

        return a.gc[cRow][cCol*2+1];
    }

    /**
     * Replaces the first menu item with the given text ID and refreshes the menu.
     *
     * @param _iOldID Text ID to find
     * @param _iNewID Text ID to put in its place
     */
    static void replaceMenuItem(int _iOldID, int _iNewID) {

        // Only the first matching item is replaced.
        for (int i = 0; i < a.e_2; i++) {
            if(a.n[i] != _iOldID) continue;
            a.n[i] = _iNewID;
            break;
        }

        refreshMenuItems();

    }

    /**
     * Returns the group a fly-in slot belongs to.
     */
    static final int getCardRow(int cardID) {
        return cardID / 3;
    }
}
