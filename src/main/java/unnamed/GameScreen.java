/*
 * Runs a turn-based battle between left units, which the player commands, and right units, which
 * act on their own. All units must be queued with addUnit before enter, which lays them out, loads
 * their sheets, saves the audio position and draws the static panel. Each update either advances
 * running animations or, when all are idle, recounts both sides, settles the result once a side is
 * empty, and hands the turn to the next unit in unitList. A left unit's turn waits in selectedUnit
 * until updateMenuAction starts its action through a MenuState whose levels are commands, skill
 * cards, item cards and targets. render draws the background, units, panel numbers and menu, and
 * leave releases everything and restores the saved audio.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen passes itself to actionMenu.draw in render, with drawText, drawList and drawItem as
 * the callbacks.
 */
public final class GameScreen extends BaseScreen implements Callback{
	public String tilesetName;
	Sprite tileSheet;
	
/**
 * Cleared to null in leave.
 */
byte[] tiles=null;
	int mapWidth,mapHeight;
	/**
	 * One entry per left unit, in list order; enter fills at most three, so at most three
	 * left units fit.
	 */
	private int[] slotIds=null;
	/**
	 * Set by drawUnits when it draws the panel, which enter does before any render; render uses it
	 * as the default list top.
	 */
	private int panelTop;
	public int mapId=0;
	
	/**
	 * Set when the cheat sequence ends, so the next render marks targets again from
	 * mapScene.targetIds[0].
	 */
	private boolean refreshPending=false;
	
	private Sprite normalSprite,selectedSprite;

	/**
	 * Kinds handed to ResourceManager.dealCards when the item list is built.
	 */
	private short[] itemKinds=new short[]{0,1,2,3,4,5};
	/**
	 * Turn order. Each unit's slotIndex is its position here at addUnit time, and the target slots
	 * in markTargets and startAction refer to it.
	 */
	private ObjectQueue unitList=new ObjectQueue();
	/**
	 * Placed units per side. addUnit counts up, update recounts, and enter divides the 208 pixel
	 * strip by them.
	 */
	private int leftCount,rightCount;

	/**
	 * Overwritten per left unit by drawUnits before use.
	 */
	private int numbersX=26;
	private int hpY=43,maxEndX=50,slashX=0,mpY=54;

	/**
	 * Menu levels 1 to 4. enter rebuilds them and leave drops them.
	 */
	private Vector commandItems=null,skillCards=null,itemCards=null,targetUnits=null;
	private MenuState actionMenu=null;

	/**
	 * Non-null while a left unit waits for a command. update then only runs the menu and
	 * animations, and the field is cleared once an action starts or escape is tried.
	 */
	private Unit selectedUnit;
	/**
	 * turnBusy keeps update in its animation branch until one pass finds no unit animating.
	 * escaped skips rewards and makes drawUnits redraw the whole panel each frame.
	 */
	private boolean turnBusy,escaped,leaving,resultSent;

	/**
	 * savedSong and savedLoopCount hold the audio position from before the battle; -1 means nothing
	 * saved.
	 */
	private int frameCounter,animTick,savedSong=-1,savedLoopCount=-1,cheatState=0;
	
	
	
	
	/**
	 * Tears the battle down and puts back the audio position saved by enter. leaving is true
	 * during teardown, so render only fills black, and it is cleared again at the end.
	 */
	public final void leave() {
		animTick=0;
		leaving=true;
		
		commandItems=null;skillCards=null;itemCards=null;targetUnits=null;actionMenu=null;
		normalSprite=null;selectedSprite=null;
		canvas.mapScene.dirty=true;
		canvas.audio.reset();
		// Uses the values saved by enter. They stay -1 if enter never ran.
		canvas.audio.play(savedSong,savedLoopCount);
		tiles=null;savedSong=-1;savedLoopCount=-1;
		ResourceManager.release("system_2");ResourceManager.release("system_3");
		ResourceManager.release("system_4");ResourceManager.release("system_1");
		ResourceManager.release("system_8");ResourceManager.release("system_0");
		ResourceManager.release("system_6");ResourceManager.release("system_7");
		ResourceManager.release("effect_80");
		// Units flagged leveledUp during the reward step get their HP and MP restored here
		// before the flag is cleared.
		for(int i=0;i<unitList.items.count;++i) {
			Unit u=(Unit)unitList.get(i);
			if(u.leveledUp) {
				canvas.scriptRunner.restoreHpMp(u);
				u.leveledUp=false;
			}
			ResourceManager.release(u.resourceName);
			ResourceManager.release(u.imageName);
		}
		// Portrait images were only loaded when usePortraits is set, so they are only released
		// then.
		if(GameConfig.usePortraits) for(int i=0;i<3;++i) {
			if(slotIds[i]!=-1)ResourceManager.release("system_4_"+slotIds[i]);
		}
		// A mapId of 0 means no map picture is released.
		if(mapId!=0)ResourceManager.release("/mappic_"+mapId);
		slotIds=null;
		// The queue is emptied, so units must be added again before the next enter.
		unitList.clear();
		leftCount=0;rightCount=0;escaped=false;
		resultSent=false;leaving=false;
	}
	


	/**
	 * Assumes addUnit has queued the units. A side with no units is never divided by its count,
	 * because the layout loop only divides for units it finds.
	 */
	public final void enter() {
		try{
			refreshPending=false;cheatState=0;
			slotIds=new int[3];
			commandItems=new Vector(4);
			skillCards=new Vector();
			itemCards=new Vector();
			targetUnits=new Vector(6);
			// Level 0 of the menu has no list of its own. The command list sits at level 1,
			// followed by skill cards, item cards and target units.
			actionMenu=new MenuState(new Vector[]{null,commandItems,skillCards,itemCards,targetUnits});
			// The four commands, in the cursor order 0 to 3 that updateMenuAction tests: attack,
			// skill, item, escape.
			GameConfig.buildMenu(commandItems,new String[]{"攻击",GameConfig.skillLabel,"物品","逃跑"},null,new int[]{4,2,3,0});
			savedSong=canvas.audio.currentSong;savedLoopCount=canvas.audio.loopCount;
			// The current audio position is saved first, so leave can restore it.
			if(canvas.audio.isPlaying())canvas.audio.reset();
			ResourceManager.loadFrames("system_2",-4);ResourceManager.loadFrames("system_3",-4);
			normalSprite=ResourceManager.getSheet("system_2");selectedSprite=ResourceManager.getSheet("system_3");
			ResourceManager.load("system_0");ResourceManager.load("system_1");
			ResourceManager.loadFrames("system_5",11);ResourceManager.loadFrames("system_6",12);ResourceManager.loadFrames("system_7",12);
			ResourceManager.loadFrames("effect_80",2);ResourceManager.load("system_8");ResourceManager.load("system_9");
			GameConfig.menuHeight=ResourceManager.getSheet("system_6").getWidth();
			int j=0;
			// Portrait slots start at -1, so leave skips slots that never got an image.
			if(GameConfig.usePortraits) for(int i=0;i<3;i++)slotIds[i]=-1;
			// Right units load one frame group, and only when their template has fewer than 15
			// frames. Left units load group 7 and record the template's first frame as their
			// portrait id.
			for(int i=0;i<unitList.items.count;i++) {
				SpriteData template=ResourceManager.getSpriteData(((Unit)unitList.get(i)).dataId);
				if(((Unit)unitList.get(i)).onRight) {
					if(template.frames.length<15)ResourceManager.loadFrames(((Unit)unitList.get(i)).resourceName,1);
				}else {
					ResourceManager.loadFrames(((Unit)unitList.get(i)).resourceName,7);
					slotIds[j++]=template.frames[0];
					if(GameConfig.usePortraits) {
						String str="system_4_"+template.frames[0];
						ResourceManager.putImage(GameCanvas.loadImage("/system/4_"+template.frames[0]+".png"),str);
					}
				}
			}
			// Balanced by the decrement in update when the result is sent.
			canvas.scriptRunner.loadDepth++;
			if(GameConfig.enemyY==-1)GameConfig.enemyY=55;
			// The default puts the party 5 pixels above the panel. With a 100 pixel tall system_0
			// sheet, partyY is 215.
			if(GameConfig.partyY==-1)GameConfig.partyY=320-ResourceManager.getSheet("system_0").getHeight()-5;
			int r=0,l=0;
			// spread each side's units evenly over a 208 pixel wide strip
			for(int i=0;i<unitList.items.count;i++) {
				int y;
				int w=ResourceManager.getSheet(((Unit)unitList.get(i)).resourceName).getWidth();
				if(((Unit)unitList.get(i)).onRight){
					// The strip is split into equal cells, and each sprite is centred in its cell
					// by its width w. With rightCount 3, rightW is 69; for r 1 and w 40 that gives
					// posX = 16 + 69 + 14 = 99.
					int rightW=208/rightCount;
					// When a side has three units, the middle one is offset by stagger: down for
					// enemies, up for the party.
					y=GameConfig.enemyY;if(rightCount==3&&r==1)y+=GameConfig.stagger;
					((Unit)unitList.get(i)).posX=16+rightW*r+((rightW-w)/2);((Unit)unitList.get(i)).posY=y;r++;
				}else{
					// Same layout as the right side. With leftCount 2, each cell is 104 pixels
					// wide.
					int leftW=208/leftCount;
					y=GameConfig.partyY;if(leftCount==3&&l==1)y-=GameConfig.stagger;
					((Unit)unitList.get(i)).posX=16+leftW*l+((leftW-w)/2);((Unit)unitList.get(i)).posY=y;l++;
				}
			}
			markTargets(canvas.mapScene.targetIds[0],false);
			canvas.audio.play(1,-1);
			// The panel, portraits and maximum HP/MP do not change: drawn once into the background.
			drawUnits(canvas.mapScene.buffers[0],false);
		}catch(Exception e){GameCanvas.logError(e);}
	}


	/**
	 * Ignored while a message box is busy or no left unit is waiting. Only LEFT and RIGHT are
	 * handled here, and only in modes 1 and 4.
	 */
	public final void keyPressed(int key) {
		if(!canvas.scriptRunner.messageBox.isIdle())return;
		if(selectedUnit==null)return;
		// '0' on the command menu starts the SMS prompt in update, only when cheats are enabled,
		// the unit is below maxLevel-1 and the JAD property exists.
		if(cheatState==0&&key=='0'&&actionMenu.mode==1) {
			if(!GameConfig.cheatEnabled)return;
			// Stat 0 is the level, as the reward code in update also uses it. The offer stops one
			// below maxLevel.
			if(selectedUnit.getStat(0,0)>=GameConfig.maxLevel-1)return;
			if(Midlet.getProperty("SMS-Cheat-Code0")==null)return;
			cheatState=1;return;
		}
		if(actionMenu.mode==1||actionMenu.mode==4) {
			int act=getKeyAction(key);if(act==Canvas.LEFT)actionMenu.move(-1);
			else if(act==Canvas.RIGHT)actionMenu.move(1);
		}
	}



	/**
	 * slotIndex is fixed at the current list length, so later targets refer to add order. effects
	 * are refreshed with updateEffects(true) as the unit enters.
	 */
	public final void addUnit(Unit u) {
		u.placed=true;u.slotIndex=unitList.items.count;if(u.onRight)rightCount++;else leftCount++;u.updateEffects(true);u.placed=true;u.dead=false;unitList.add(u);
	}


	
	/**
	 * Fills list with the living units of one side whose knockedOut equals finished, so passing
	 * true gathers knocked-out units. Units marked dead are skipped. Returns false when nothing
	 * qualifies.
	 */
	private boolean collectUnits(Vector list,boolean onRight,boolean finished) {
		list.removeAllElements();
		for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);if(u.onRight==onRight&&u.knockedOut==finished&&!u.dead){u.sortKey=0;list.addElement(u);}}
		return list.size()>0;
	}
	/**
	 * Draws a number with random(leftCount), then counts it down over living left units and
	 * returns the slot of the unit where it reaches zero. Target 1 skips the first such unit and
	 * returns the second. Returns -1 if the walk ends first.
	 */
	private int pickPartyTarget(boolean finished) {
		int target=GameConfig.random(leftCount);
		for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);if(!u.onRight&&!u.knockedOut&&target--<=0){return u.slotIndex;}} 
		
		return -1;
	}

	// -1 marks all left units, -2 all right units, otherwise a single slot
	private void markTargets(int targetKind,boolean finished) {
		for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);
			if((targetKind==-1&&!u.onRight)||(targetKind==-2&&u.onRight)||targetKind==u.slotIndex){if(u.knockedOut==finished)u.highlighted=true;}else u.highlighted=false;}
	}



	/**
	 * The code treats a handleInput result of 2 as a confirmed choice, and a result below 2 in
	 * target mode as browsing. A result of 3 in target mode only clears the highlights.
	 */
	private void updateMenuAction(){
		if(!canvas.scriptRunner.messageBox.isIdle())return;
		int count=actionMenu.handleInput();
		if(actionMenu.mode==1&&count==2) {
			// Attack offers the living right units as targets.
			if(actionMenu.cursor==0)collectUnits(targetUnits,true,false);
			if(actionMenu.cursor==1||actionMenu.cursor==2) {
				if(actionMenu.cursor==1) {
					// A negative stats[12] blocks skills, as does having no skill slots. Skills
					// whose cost, values[2], exceeds current MP, stat 5, are filtered out.
					// removeElementAt(i--) re-checks the element that shifts into place.
					if(selectedUnit.stats[12]<0){canvas.scriptRunner.showMessage(-1,GameConfig.labels[9],null,true);actionMenu.step=0;}
					else if(selectedUnit.slots.length<1){canvas.scriptRunner.showMessage(-1,GameConfig.labels[10]+GameConfig.skillLabel,null,true);actionMenu.step=0;}
					else {ResourceManager.fillCards(selectedUnit.slots,skillCards,4);
						for(int i=0;i<skillCards.size();i++){if((((Card)skillCards.elementAt(i)).values[2])>selectedUnit.getStat(5,0))skillCards.removeElementAt(i--);}
						if(skillCards.size()<1){canvas.scriptRunner.showMessage(-1,GameConfig.labels[11],null,true);actionMenu.step=0;}}
						}else ResourceManager.dealCards(itemKinds,itemCards,4);
			}
			// Cursor 3 is escape. On success selectedUnit is cleared and escaped is set, so update
			// ends the battle once the exit animations finish.
			if(actionMenu.cursor==3) {
				// Escape works only when canEscape is 1 and a roll in 0..100 is at or below
				// escapeChance. On success every living left unit plays exit animation 9.
				if(canvas.scriptRunner.canEscape==1&&GameConfig.random(100)<=GameConfig.escapeChance) {
					selectedUnit.selected=false;selectedUnit=null;escaped=true;
					for(int i=0;i<unitList.items.count;i++) {
						Unit u=(Unit)unitList.get(i);
						if(!u.onRight&&!u.knockedOut){u.startAction(9,0,0,0);u.reset();}
					}
				}else {selectedUnit.selected=false;selectedUnit=null;canvas.scriptRunner.showMessage(-1,GameConfig.labels[12],null,true);}
			}
		}
		if((actionMenu.mode==2||actionMenu.mode==3)&&count==2) {
			// Skill kinds carry a +20 offset, so removing it lets both card types share one
			// scheme. kind>3 targets the right side, and kind%4>1 targets knocked-out units. Skill
			// kind 22 becomes 2, meaning knocked-out left units; item kind 5 means living right
			// units.
			Card card=(Card)actionMenu.selected;int kind=actionMenu.mode==2?card.kind-20:card.kind;
			if(!collectUnits(targetUnits,kind>3,kind%4>1)){canvas.scriptRunner.showMessage(-1,GameConfig.labels[11],null,true);actionMenu.step=0;}
		}
		if(actionMenu.mode==4) {
			// The command chosen at level 1 is the second-to-last entry in selections.
			boolean finished;int cursor=actionMenu.selections.data[actionMenu.selections.size-2];
			if(count<2) {
				if(cursor==0)markTargets(((Unit)actionMenu.selected).slotIndex,false);
				// While browsing, kinds 1 and 3 (21 and 23) highlight the whole left side, and
				// kinds 5 and 25 the whole right side. Any other kind highlights only the unit
				// under the cursor.
				if(cursor>0){Card card=(Card)actionMenu.getItem(1);int kind=actionMenu.mode==2?card.kind-20:card.kind,targetKind=((Unit)actionMenu.selected).slotIndex;if(kind==1||kind==3||kind==21||kind==23)targetKind=-1;else if(kind==5||kind==25)targetKind=-2;finished=kind%4>1;markTargets(targetKind,finished);}
			}
			// On confirm, attack starts action 1 on the chosen slot. For a card, the action type
			// is cursor+1, so 2 for skills and 3 for items, matching the cases in update, which
			// looks the card up by animSpeed.
			if(count==2){markTargets(-3,false);cursor=actionMenu.getValue(2);if(cursor==0)selectedUnit.startAction(1,unitList,((Unit)actionMenu.selected).slotIndex,false,0);
			if(cursor>0){Card card=(Card)actionMenu.getItem(1);int kind=cursor==1?card.kind-20:card.kind,targetKind=((Unit)actionMenu.selected).slotIndex;finished=false;if(kind==1||kind==3)targetKind=-1;else if(kind==5)targetKind=-2;if(kind==2||kind==3)finished=true;selectedUnit.startAction(cursor+1,unitList,targetKind,finished,card.cardId);}selectedUnit.selected=false;selectedUnit=null;}
			if(count==3)markTargets(-3,false);
		}
	}




	/**
	 * Runs the cheat steps first. It then advances animations while anything is busy, and
	 * otherwise settles the end of the battle or starts the next turn.
	 */
	public final void update() {
		// SMS cheat: ask, send, then apply and report
		if(cheatState==1) {
			// Without the SMS-Cheat-Text0 property a built-in prompt is used. The answer arrives
			// in checkResult, where 1 is the second option.
			cheatState=2;String msg=Midlet.getProperty("SMS-Cheat-Text0");if(msg==null)msg="发送短信全回复？";((BaseCanvas)canvas).scriptRunner.enqueueCommands(new String[]{"choose","-1",msg,"否|是"},true);
			((BaseCanvas)canvas).scriptRunner.executeCommands();return;
		}
		if(cheatState==2) {
			if(!((BaseCanvas)canvas).scriptRunner.messageBox.isIdle())return;
			if(((BaseCanvas)canvas).scriptRunner.checkResult==1) {
				((BaseCanvas)canvas).scriptRunner.enqueueCommands(new String[]{"info","发送中..","10","1"},true);
				((BaseCanvas)canvas).scriptRunner.executeCommands();cheatState=3;
			}else{((BaseCanvas)canvas).scriptRunner.messageBox.showBackground=false;cheatState=0;}
			return;
		}
		if(cheatState==3) {
			if(!((BaseCanvas)canvas).scriptRunner.messageBox.isIdle())return;String msg=Midlet.getProperty("SMS-Cheat-Text2");
			// GameConfig.checkFlag(0) decides whether the level is raised. Otherwise the sequence
			// silently returns to idle.
			if(GameConfig.checkFlag(0)) {
				((BaseCanvas)canvas).scriptRunner.raiseLevel(selectedUnit,-1);
				if(msg!=null){((BaseCanvas)canvas).scriptRunner.enqueueCommands(new String[]{"say","-1",msg},true);((BaseCanvas)canvas).scriptRunner.executeCommands();}
				cheatState=4;
			}else{cheatState=0;}
			return;
		}
		if(cheatState==4) {
			if(!((BaseCanvas)canvas).scriptRunner.messageBox.isIdle())return;
			((BaseCanvas)canvas).scriptRunner.messageBox.showBackground=false;cheatState=0;refreshPending=true;
		}
		// Only animations advance while a command is pending, a unit is mid-action, or teardown
		// runs. turnBusy is cleared and then set again while any unit still animates.
		if(leaving||selectedUnit!=null||turnBusy) {
			if(selectedUnit!=null)updateMenuAction();
			turnBusy=false;
			for(int i=0;i<unitList.items.count;i++) {
				Unit unit=(Unit)unitList.get(i);
				unit.animStep++;
				// An idle unit whose reset returns false gets frame state 0 when placed and 6 when
				// not.
				if(!unit.animating&&!unit.reset()) {unit.frameState=unit.placed?0:6;}
				if(!unit.animating) continue;
				switch(unit.animType) {
					case 1:if(unit.strike(unit.animArg))unit.reset();break;
					case 2:if(unit.useSkill(unit.animArg,ResourceManager.getCard(unit.animSpeed)))unit.reset();break;
					case 3:if(unit.useItem(unit.animArg,ResourceManager.getCard(unit.animSpeed)))unit.reset();break;
					// Holds frame 0 until animStep reaches 17.
					case 4: if(unit.animStep<17){unit.frameState=0;unit.animHold=true;}else{unit.animHold=false;unit.reset();}break;
					// The multiplier mirrors motion for right units. A left unit with animSpeed 2
					// moves 8 pixels to lower x per step, and a right unit moves 8 pixels to
					// higher x.
					case 5: if(unit.animStep<5){unit.posX-=4*(unit.onRight?-1:1)*unit.animSpeed;unit.frameState=0;}else{unit.reset();}break;
					case 6: if(unit.animStep<5){unit.posY-=4*(unit.onRight?-1:1)*unit.animSpeed;unit.frameState=0;}else{unit.reset();}break;
					case 7: if(unit.animStep<6){unit.posX+=unit.stepOffsets[unit.animStep]*(unit.onRight?-1:1);unit.frameState=4;}else{unit.reset();}break;
					// Jumps 20 pixels at step 1, then moves 4 pixels back on each later step until
					// step 6.
					case 8: if(unit.animStep<6){if(unit.animStep==1){unit.posX+=20*(unit.onRight?-1:1);unit.frameState=0;}else unit.posX-=4*(unit.onRight?-1:1);}else{unit.reset();}break;
					// Exit animation: 12 pixels per step for 8 steps, then the unit is marked
					// dead, which removes it from counts and rewards.
					case 9:if(unit.animStep<8){unit.posY+=12*(unit.onRight?-1:1);unit.frameState=0;}else{unit.dead=true;unit.reset();}break;
				}
				if(unit.animating)turnBusy=true;
			}
			return;
		}
		// Units that became knocked out or dead leave the count. Revived units are placed again,
		// and right units toggle flagged with it.
		for(int i=0;i<unitList.items.count;i++) {
			Unit u=(Unit)unitList.get(i);
			if(u.placed&&(u.knockedOut||u.dead)){u.placed=false;u.updateEffects(true);if(u.onRight){u.flagged=false;rightCount--;}else{u.frameState=6;leftCount--;}}
			if(!u.knockedOut&&!u.placed&&!u.dead){u.placed=true;if(u.onRight){u.flagged=true;rightCount++;}else{leftCount++;}}
		}
		// The battle ends when either side is empty. resultSent makes the result run once.
		if(leftCount<=0||rightCount<=0) {
			// resultSent stops the result from repeating, since update keeps running after the
			// battle ends.
			if(resultSent)return;resultSent=true;canvas.scriptRunner.loadDepth--;
			// A defeat with defeatResets set queues a reset. Any other outcome queues the stage
			// command.
			if(!escaped&&leftCount<=0&&canvas.scriptRunner.defeatResets!=0){if(!escaped&&leftCount==0){canvas.audio.reset();canvas.scriptRunner.enqueueCommands(new String[]{"reset"},true);}}
			else canvas.scriptRunner.enqueueCommands(new String[]{"stage","4","0"},true);
			if(escaped){canvas.scriptRunner.checkResult=0;canvas.scriptRunner.enqueueCommands(new String[]{"info",GameConfig.labels[1]},true);return;}
			// enemyLevels and enemyExps hold the level and exp of at most three living right units; unused
			// entries stay 0.
			if(leftCount>0){canvas.scriptRunner.checkResult=1;int exp=0,money=0,enemyCount=0;IntList itemDrops=new IntList(20);int expMult=1,moneyMult=1,earned,levelGap;int[] enemyLevels=new int[3];int[] enemyExps=new int[3];
				enemyLevels[0]=0;enemyLevels[1]=0;enemyLevels[2]=0;enemyExps[0]=0;enemyExps[1]=0;enemyExps[2]=0;
				// Only right units not marked dead pay out, so fled enemies give nothing. drops
				// holds pairs of item id and percent chance. A living left unit with stats[50] or
				// stats[51] above 0 doubles exp or money.
				for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);if(u.onRight&&!u.dead){enemyCount++;enemyLevels[enemyCount-1]=u.getStat(0,0);exp+=u.getStat(1,0);enemyExps[enemyCount-1]=u.getStat(1,0);money+=u.getStat(11,0);if(u.drops!=null){
						for(int j=0;j<u.drops.length;j+=2)if(GameConfig.random(100)<u.drops[j+1])itemDrops.add(u.drops[j]);}}if(!u.onRight&&!u.knockedOut){if(u.stats[50]>0)expMult=2;if(u.stats[51]>0)moneyMult=2;}}
				if(itemDrops.size>0) {
					// Merges duplicate drops into counts. The drops 7, 7, 3 become 7 x2 and 3 x1.
					int [][]drops=new int[itemDrops.size][2];int used=0;
					for(int i=0;i<itemDrops.size;i++) {
						boolean dup=false;
						for(int j=0;j<used;j++){if(drops[j][0]==itemDrops.data[i]){drops[j][1]++;dup=true;}}
						if(!dup){drops[used][0]=itemDrops.data[i];drops[used][1]=1;used++;}
					}
					// The list command holds three header fields and then one id/count pair per
					// distinct item.
					String[] cmd=new String[used*2+3];cmd[0]="list";cmd[1]="-1";cmd[2]=GameConfig.labels[2];
					for(int i=0;i<used;i++){ResourceManager.addItem(drops[i][0],drops[i][1]);cmd[i*2+3]=drops[i][0]+"";cmd[i*2+1+3]=drops[i][1]+"";}
					canvas.scriptRunner.enqueueCommands(cmd,true);
				}
				money*=moneyMult;canvas.scriptRunner.gold+=money;
				if(money>0){canvas.scriptRunner.enqueueCommands(new String[]{"info",GameConfig.labels[3]+money+"\\d"},true);}
				exp*=expMult;
				// with a level range set, a unit only earns from defeated units near its own level
				for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);if(!u.onRight&&exp>0&&!u.knockedOut){earned=exp;if(GameConfig.statRange>0){earned=0;for(int j=0;j<enemyLevels.length;j++){levelGap=Math.abs(u.getStat(0,0)-enemyLevels[j]);if(levelGap<=GameConfig.statRange)earned+=enemyExps[j];}if(earned==0)earned=1;}
					u.setStat(1,0,earned,false);int missing=GameConfig.expToNextLevel(u);
					// No exp missing to the next level: a level-up that levelUp accepts flags the unit
					// for the HP and MP restore in leave.
					if(missing<=0&&canvas.scriptRunner.levelUp(u,missing)){u.leveledUp=true;canvas.scriptRunner.enqueueCommands(new String[]{"info",u.name+GameConfig.labels[6]},true);}canvas.scriptRunner.enqueueCommands(new String[]{"info",u.name+GameConfig.labels[7]+earned},true);}}
			}else{canvas.scriptRunner.checkResult=0;canvas.scriptRunner.enqueueCommands(new String[]{"info",GameConfig.labels[8]},true);return;}
			return;
		}
			// The loop skips units that are knocked out or dead, or whose stats[11] is negative.
			Unit u=null;
			// Cycles the turn order. Wrapping back to the first unit starts a new round, so every
			// unit's effects count down. Both sides have at least one unit here.
			do{u=(Unit)unitList.next();if(u==unitList.get(0))for(int i=0;i<unitList.items.count;i++){((Unit)unitList.get(i)).updateEffects(false);}
			}while(u.knockedOut||u.dead||u.stats[11]<0);
			if(u.onRight) {
				// Enemy AI: with escape allowed it may flee with fleeChance. Otherwise it cycles
				// through its card slots, where id 0 means a plain attack. The card is skipped
				// when missing, when its cost is at least current MP, or when stats[12] is
				// negative.
				if(canvas.scriptRunner.canEscape==1&&GameConfig.random(100)<GameConfig.fleeChance){u.startAction(9,0,0,0);u.reset();}else{int type=1,slot;short cardId=u.slots[u.cardIndex];if(cardId!=0)type=2;slot=pickPartyTarget(false);
					// For kinds above 21, even kinds hit one random party member and odd kinds all
					// left units. Other even kinds target the unit itself, and other odd kinds all
					// right units.
					if(type==2){Card c=ResourceManager.getCard(cardId);if(c==null||c.values[2]>=u.getStat(5,0)||u.stats[12]<0){type=1;}else{if(c.kind>21)slot=(c.kind%2==0)?pickPartyTarget(false):-1;else slot=(c.kind%2==0)?u.slotIndex:-2;}}
					u.cardIndex=++u.cardIndex%u.slots.length;u.startAction(type,unitList,slot,false,cardId);}
				turnBusy=true;
			}else{actionMenu.reset();selectedUnit=u;selectedUnit.selected=true;}
			frameCounter=0;

	}
	

	/**
	 * Draws black only during teardown. Otherwise it draws the prebuilt background, then the
	 * units. The first floating unit flagged drawLast is drawn after all others, followed by the
	 * current HP/MP and the command column.
	 */
	public final void render(Graphics g) {
		try{
			animTick++;if(animTick%5==0)animTick=0;g.setColor(0,0,0);g.setClip(0,0,240,320);if(leaving){ g.fillRect(0,0,240,320);return; }
			if(refreshPending){refreshPending=false;markTargets(canvas.mapScene.targetIds[0],false);}
				g.drawImage(canvas.mapScene.images[0],0,0,Graphics.TOP|Graphics.LEFT);Unit toDrawLast=null;

				for(int i=0;i<unitList.items.count;i++){Unit u=(Unit)unitList.get(i);if(u.floating&&toDrawLast==null&&u.drawLast)toDrawLast=u;else u.draw(g);}

				if(toDrawLast!=null)toDrawLast.draw(g); drawUnits(g,true);
				
				// -1 in listX or listY means use the default: x 2, and the panel top.
				int sel=actionMenu.getValue(actionMenu.depth-1),listX=GameConfig.listX,listY=GameConfig.listY;if(listX==-1)listX=2;if(listY==-1)listY=panelTop;

				// Rows start 5 pixels below listY and are spaced by the selected sprite's height.
				// The selected command uses selectedSprite.
				for(int i=0;i<4;i++)if(i==sel)selectedSprite.drawFrame(g,i,listX,listY+5+i*selectedSprite.getHeight());else normalSprite.drawFrame(g,i,listX,listY+5+i*selectedSprite.getHeight());

				g.setClip(0,0,240,320);
				if(selectedUnit!=null) {
				Card card;
				// In target mode, a card whose kind, less 20 when above 20, is odd turns on
				// showDetails.
				if(actionMenu.mode==4&&actionMenu.getItem(1) instanceof Card&&((card=(Card)actionMenu.getItem(1)).kind>20?card.kind-20:card.kind)%2==1)actionMenu.showDetails=true;
				if(actionMenu.mode==2||actionMenu.mode==3)actionMenu.draw(this,g,5,180);else actionMenu.draw(this,g,3,-1);}
				// The cheat hint shows under the same level check as keyPressed. Its width is the
				// image width minus 56, drawn from x 56 of the image at the top right: a 100 pixel
				// image gives w 44, placed at x 195.
				if(GameConfig.cheatEnabled&&GameConfig.cheatImage!=null&&selectedUnit!=null){if(selectedUnit.getStat(0,0)<GameConfig.maxLevel-1){int w=GameConfig.cheatImage.getWidth()-56;DrawUtil.drawRegion(g,GameConfig.cheatImage,240-w-1,1,56,0,w,GameConfig.cheatImage.getHeight());}}
				// In target mode the footer and title only show when allowDetails is set.
				if(actionMenu.mode>1){if(!GameConfig.allowDetails&&actionMenu.mode==4)return;if(ScriptRunner.footerImage!=null){g.setClip(0,0,240,320);g.drawImage(ScriptRunner.footerImage,240-ScriptRunner.footerImage.getWidth(),320-ScriptRunner.footerImage.getHeight(),Graphics.TOP|Graphics.LEFT);}if(ScriptRunner.titleImage!=null)g.drawImage(ScriptRunner.titleImage,0,320-ScriptRunner.titleImage.getHeight(),Graphics.TOP|Graphics.LEFT);}
			frameCounter++;
		}catch(Exception e){}
	}



	public final boolean drawText(Graphics g,String str){return false;}
	/**
	 * Returns true without layout while a message is busy, in target mode without details, or at
	 * depth 1. Otherwise it centres the list above the panel in 20 pixel rows: a 100 pixel panel
	 * and 4 items give defaultY 65.
	 */
	public final boolean drawList(Graphics g,Vector items){if(!canvas.scriptRunner.messageBox.isIdle())return true;if(!GameConfig.allowDetails&&actionMenu.mode==4)return true;if(actionMenu.depth==1)return true;actionMenu.defaultY=(320-ResourceManager.getSheet("system_0").getHeight()-10-actionMenu.getItemCount()*20)/2;return false;}



	/**
	 * Draws card rows for the skill and item lists, and returns true when this screen has drawn
	 * the row itself.
	 */
	public final boolean drawItem(Graphics g,int row,Object data,int x,int y) {
		if(!GameConfig.allowDetails&&actionMenu.mode==4)return true;
		if(actionMenu.mode==2||actionMenu.mode==3) {
			if(data instanceof Card) {
				Card card=(Card)data;
				actionMenu.drawCard(g,card,card.level,x,y,159);
				// Items show their count, with 0 or less shown as 1. Skills show their MP cost
				// next to frame 1 of system_12.
				if(actionMenu.mode==3){int count=card.count;if(count<=0)count=1;GameConfig.drawNumber(g,"system_11",x+180-actionMenu.getLabelWidth(),y+4,count,true,false);}
				else {short mp=card.values[2];ResourceManager.getSheet("system_12").drawFrame(g,1,x+(180-actionMenu.getLabelWidth()-12),y+4);GameConfig.drawNumber(g,"system_11",x+180-actionMenu.getLabelWidth()-12-1,y+4,mp,false,false);}
			}
			return true;
		}
		return false;
	}





	/**
	 * A call with currentOnly false draws the static panel, portraits and maximum values. A call
	 * with true draws only current HP and MP. While escaped, both happen in every call.
	 */
	private void drawUnits(Graphics g,boolean currentOnly) {
		// The panel top is 320 minus the panel sprite's height, and later rows use it.
		if(!currentOnly||escaped){Sprite bg=ResourceManager.getSheet("system_0");panelTop=320-bg.getHeight();bg.draw(g,0,panelTop);}
		// Left units get one 66 pixel column each, starting at 43.
		int index=0;Sprite hpMpLabel=ResourceManager.getSheet("system_1"),digits=ResourceManager.getSheet("system_5");int columnX=43;
		for(int i=0;i<unitList.items.count;i++) {
			Unit unit=(Unit)unitList.get(i);
			if(unit.onRight) continue;
			// With a 10 pixel label and 6 pixel digits, numbersX is 66, slashX 84 and maxEndX 108.
			// Current values end at 84, and maxima end at 108.
			numbersX=columnX+12+hpMpLabel.getWidth()+1;maxEndX=numbersX+7*digits.getWidth();slashX=numbersX+3*digits.getWidth();
			// HP digits are centred on the top half of the label, and MP digits on the bottom
			// half, 2 pixels lower.
			hpY=panelTop+45-((digits.getHeight()-hpMpLabel.getHeight()/2)/2);
			mpY=panelTop+45+hpMpLabel.getHeight()/2-((digits.getHeight()-hpMpLabel.getHeight()/2)/2)+2;
			if(!currentOnly||escaped) {
				if(!GameConfig.usePortraits){g.setColor(110,50,24);g.setClip(0,0,240,320);Sprite unitSprite=ResourceManager.getSheet(unit.resourceName);unitSprite.drawFrame(g,0,columnX+((66-unitSprite.getWidth())/2),panelTop+45-unitSprite.getHeight());}
				else{Sprite portrait=ResourceManager.getSheet("system_4_"+slotIds[index]);portrait.draw(g,columnX+((66-portrait.getWidth())/2),panelTop+12);}
				hpMpLabel.draw(g,columnX+12,panelTop+45);
				GameConfig.drawNumber(g,"system_5",maxEndX,hpY,unit.getStat(2,3),false,false);
				digits.drawFrame(g,10,slashX,hpY);
				GameConfig.drawNumber(g,"system_5",maxEndX,mpY,unit.getStat(4,3),false,false);
				digits.drawFrame(g,10,slashX,mpY);
			}if(escaped||currentOnly){
				int currentEndX=numbersX+3*digits.getWidth();
				GameConfig.drawNumber(g,"system_5",currentEndX,hpY,unit.getStat(3,0),false,false);
				GameConfig.drawNumber(g,"system_5",currentEndX,mpY,unit.getStat(5,0),false,false);
			}
			// index counts only left units, matching the order in which enter filled slotIds.
			index++;columnX=43+index*66;
		}
	}
	
	/**
	 * The same height drawUnits subtracts from 320 to get panelTop.
	 */
	public final int getPanelHeight(){return ResourceManager.getSheet("system_0").getHeight();}
	
	}
