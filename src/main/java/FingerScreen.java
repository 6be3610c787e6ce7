/*
 * Walks the user through three list screens (province, age range, gender), sends the chosen values
 * as a search request, and shows the matching people one at a time on a result form. Replies
 * arrive through handleHttpResponse and are queued. Only the reply at the head of the queue is
 * parsed into resultSet, a flat Vector holding seven entries per person, which showResult reads by
 * offset. Prev and Next wrap around the parsed people, while Skip or a malformed reply drops the
 * head reply and parses the next one queued. Both listener methods are synchronized because they
 * share the queue and the result state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

public class FingerScreen implements CommandListener, HttpResponseHandler {
        
    public Command commandAddFriend 	= null;
    public Command commandPrev   	= null;
    public Command commandNext   	= null;
    public Command commandBack   	= null;
    /**
     * Has the same label as commandBack but is only put on the result form, so commandAction can
     * tell leaving a result apart from stepping back through the menus.
     */
    public Command commandSkip 		= null;
        
    /**
     * Person k occupies elements 7k to 7k+6: the uin string, an Integer face index, then five
     * display strings (nickname, number, gender, age, region), all but the last ending in a
     * newline.
     */
    private Vector resultSet = new Vector();
    /**
     * Raw reply texts waiting to be shown; element 0 is the reply currently parsed or on screen,
     * and it stays there until skipped or rejected.
     */
    private Vector responseQueue = new Vector();
    /**
     * resultIndex is the person on screen; resultCount is the SN value of the last accepted reply,
     * and Prev and Next wrap within 0 to resultCount - 1.
     */
    public int resultIndex = 0;
    public int resultCount = 0;
        
    private final int stepProvince = 0;
    private final int stepAge = 1;
    private final int stepGender = 2;
    /**
     * commandAction reads this to decide what a selection or Back means, so it must always match
     * the list on screen.
     */
    private int currentStep = stepProvince;
    private Form resultForm = null;
    private List provinceMenu = null;
    private List ageMenu = null;
    private String ageRanges[] = {"< 16", "16 - 22", "22 - 30", "30 - 40", "> 40"};
    private List genderMenu = null;
    /**
     * Filled in the constructor because the titles come from KQQMIDlet.strings, which must exist
     * before this object is built.
     */
    private String genders[] = new String[2];
    
    public String ageRange = null;
    public String gender = null;
    public String province = null;
    /**
     * Width of one person's record, matching the seven addElement calls per person in
     * parseResponse and the offsets used by showResult and the add-friend command.
     */
    private final int fieldsPerResult = 7;
    
    public FingerScreen() {
               
        commandAddFriend = new Command(KQQMIDlet.strings.addAsFriend, Command.SCREEN, 2);
        commandPrev = new Command(KQQMIDlet.strings.prevPage, Command.SCREEN, 2);
        commandNext = new Command(KQQMIDlet.strings.nextPage, Command.SCREEN, 1);
        commandBack = new Command(KQQMIDlet.strings.back, Command.BACK, 3);        
        commandSkip = new Command(KQQMIDlet.strings.back, Command.BACK, 3);        
                
        genders[0] = KQQMIDlet.strings.maleTitle;                
        genders[1] = KQQMIDlet.strings.femaleTitle;                
                     
        provinceMenu = new List(KQQMIDlet.strings.selectProvince, Choice.IMPLICIT, KQQMIDlet.strings.provinces, null);      
        provinceMenu.addCommand(commandBack);
        provinceMenu.setCommandListener(this);

        ageMenu = new List(KQQMIDlet.strings.selectAgeRange, Choice.IMPLICIT, ageRanges, null);
        ageMenu.addCommand(commandBack);
        ageMenu.setCommandListener(this);
        
        genderMenu = new List(KQQMIDlet.strings.selectGender, Choice.IMPLICIT, genders, null);
        genderMenu.addCommand(commandBack);
        genderMenu.setCommandListener(this);        
    }

    /**
     * Always restarts at the province list, wherever the wizard was left.
     */
    public void reset() {
        
        currentStep = stepProvince;
        showStep(stepProvince);
    }
        
    //show the fingered result
    private void showResult(int i) {
        
        // Stored before the bounds check, so the index changes even when no form is built.
        resultIndex = i;
        if (resultIndex >= resultSet.size())                
           return;                
        
        // Start of person i's record: for i = 2 this is element 14, with the face index at 15 and
        // the display lines at 16 to 20.
        int ii  = resultIndex*fieldsPerResult;
        // A new form is built on each call, so resultForm always holds the person on screen; the
        // add-friend command passes it as the screen to return to.
        resultForm = new Form(KQQMIDlet.strings.queryResult);                                
        resultForm.addCommand(commandAddFriend);
        resultForm.addCommand(commandPrev);
        resultForm.addCommand(commandNext);
        resultForm.addCommand(commandSkip);
        resultForm.setCommandListener(this);

        int photoIndex = ((Integer)resultSet.elementAt(ii+1)).intValue();

        // The icon is chosen by the face index parsed from the FC list, which is 0 when that entry
        // was not a number.
        Image img = KQQMIDlet.friendListScreen.imageCache.getIcon(photoIndex, 10);
        ImageItem imgItem = new ImageItem(null, img, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, null);
                                
        resultForm.append(imgItem);
        // Offsets 2 to 6 are the five text lines; offset 0 is left out because the number line
        // repeats it, and offset 1 became the image.
        for (int jj = 2; jj < fieldsPerResult; jj++)
            resultForm.append((String)resultSet.elementAt(ii+jj));
    }
        
    public synchronized void commandAction(Command command, Displayable displayable) {
		
    	try{
		// Implicit lists report a choice as SELECT_COMMAND, so each choice moves the wizard one
		// step forward.
		if (command == List.SELECT_COMMAND) {        
        
	        switch (currentStep) {
	            case stepProvince :
	                // The list position is sent as (position + 2) mod 34: position 0 sends "2",
	                // position 31 sends "33" and position 32 wraps to "0".
	                province = Long.toString((provinceMenu.getSelectedIndex()+2)%34);
	                showStep(stepAge);
	                break;
	            case stepAge :
	                // Age and gender are sent as plain list positions, so "16 - 22" is sent as
	                // "1".
	                ageRange = Long.toString(ageMenu.getSelectedIndex());
	                showStep(stepGender);
	                break;
	            case stepGender :
	                gender = Long.toString(genderMenu.getSelectedIndex());
	                // The main screen shows at once; the result form replaces it only when a reply
	                // is parsed.
	                KQQMIDlet.mainForm.showMainScreen();
	                
	                //start the search
	                KQQMIDlet.connectionManager.finger(ageRange, gender, province, this);
	                break;
	        }
	        return;
		}
		else if (command == commandAddFriend) {
					// Element 7 * resultIndex is the uin string of the person on screen.
					KQQMIDlet.detailViewer.showAddFriend(resultForm, (String)resultSet.elementAt(fieldsPerResult*resultIndex));
        } else if (command == commandPrev) {        
	            
	        // Stepping back from the first person wraps to the last, resultCount - 1.
	        resultIndex--;            
	        if (resultIndex < 0)
	            resultIndex = resultCount - 1;                                      
	                                        
				showResult(resultIndex);
	            KQQMIDlet.display.setCurrent(resultForm);
        } else if (command == commandNext) {        
		            
            // Stepping past the last person wraps back to index 0.
            resultIndex++;            
            if (resultIndex >= resultCount)
                resultIndex = 0;    
                                
            showResult(resultIndex);
            KQQMIDlet.display.setCurrent(resultForm);
        } else if (command == commandBack) {

			// Back retraces the wizard one step; from the province list it leaves to the home
			// screen.
			switch (currentStep) {
			case stepProvince:
				KQQMIDlet.homeScreen.show(0);
				break;
			case stepAge:
				showStep(stepProvince);
				break;
			case stepGender:
				showStep(stepAge);
				break;
			}
		} else if (command == commandSkip) {

			// Leaving a result discards its reply; if more replies are queued, the next is parsed
			// and its form replaces the main screen.
			KQQMIDlet.mainForm.showMainScreen();
			if (responseQueue.size() > 0)
				dropResponse();
		}
    	} catch (Exception e) {
    		StoreUtil.logMessage("error in finger-commandAction");
			StoreUtil.logError(e);
    	}
	}
        
    private void showStep(int step) {
        
        // The step is recorded before the list is shown, so a later selection or Back is read
        // against the visible list.
        currentStep = step;
        switch (currentStep) {
            case stepProvince :
            	KQQMIDlet.display.setCurrent(provinceMenu);
                break;
            case stepAge :
                KQQMIDlet.display.setCurrent(ageMenu);
                break;
            case stepGender : 
                KQQMIDlet.display.setCurrent(genderMenu);
                break;
        }
    }
        
    //the reply at the head leaves the queue (skipped, or it shows no result form), and the next one queued is shown
    private void dropResponse() {
        // If the new head is also malformed, parseResponse calls back here, so bad replies are
        // skipped in a row until a good one is shown or the queue is empty.
        responseQueue.removeElementAt(0);
        if (responseQueue.size() > 0)
            parseResponse((String) responseQueue.elementAt(0));
    }

    public void parseResponse(String response) {
    	
		String strCount = StoreUtil.getQueryParam("SN", response);
		String strUinList = StoreUtil.getQueryParam("UN", response);
		String strNickName = StoreUtil.getQueryParam("NK", response);
		String strAgeList = StoreUtil.getQueryParam("AG", response);
		String strGenderList = StoreUtil.getQueryParam("SX", response);
		String strProvince = StoreUtil.getQueryParam("PV", response);
		String strFace = StoreUtil.getQueryParam("FC", response);
    	
        try {
                // SN holds the number of people; a missing or non-numeric value counts as zero and
                // the reply is dropped below.
                resultCount = Integer.parseInt(strCount);
        } catch (NumberFormatException e) {
                resultCount = 0;
                StoreUtil.logMessage("error in finger-doNextResult:wrong numberformat");
                StoreUtil.logError(e);
        }
                
        if (resultCount <= 0) {
               StoreUtil.logMessage("fingererror-wrongresponse\uff1a"+response);
               dropResponse();
               return;
        }                

        //each entry of the UN list takes at least one separator
        int maxCount = (strUinList == null) ? 0 : strUinList.length() + 1;
        // A count larger than the UN text could hold is rejected before any array is sized by it:
        // for "123,456" the limit is 8, so an SN of 1000 is dropped.
        if (resultCount > maxCount) {
               StoreUtil.logMessage("finger return  wrong number-UN:" + strCount);
               dropResponse();
               return;
        }
       	
                
           //The are all tokens
           //Uin, nickname,Age,Gender,Province
            int uinCount;
            // Each of the six lists must split into exactly resultCount entries; a mismatch in any
            // one drops the whole reply, so the seven entries per person stay aligned.
            String uinList[] = new String[resultCount];
            uinCount = StoreUtil.splitCsv(uinList, strUinList);
            if (resultCount != uinCount) {
                StoreUtil.logMessage("finger return  wrong number-UN:" + strCount
                                + "" + uinCount);
                dropResponse();
                return;
            }
        
            String nicknameList[] = new String[resultCount];
            int nicknameCount = StoreUtil.splitCsv(nicknameList, strNickName);
            if (resultCount != nicknameCount) {
                StoreUtil.logMessage("finger return  wrong number-NK:" + strCount
                                + "" + nicknameCount);
                dropResponse();
                return;
            }
        
            String ageList[] = new String[resultCount];
            int ageCount = StoreUtil.splitCsv(ageList, strAgeList);
            if (resultCount != ageCount) {
                StoreUtil.logMessage("finger return  wrong number-AG:" + strCount
                                + "" + ageCount);
                dropResponse();
                return;
            }
        
            String genderList[] = new String[resultCount];
            int genderCount = StoreUtil.splitCsv(genderList, strGenderList);
            if (resultCount != genderCount) {
                StoreUtil.logMessage("finger return  wrong number-SX:" + strCount
                                + "" + genderCount);
                dropResponse();
                return;
            }
        
            String provinceList[] = new String[resultCount];
            int provinceCount = StoreUtil.splitCsv(provinceList, strProvince);
            if (resultCount != provinceCount) {
                StoreUtil.logMessage("finger return  wrong number-PV:" + strCount
                                + "" + provinceCount);
                dropResponse();
                return;
            }
        
            String imageList[] = new String[resultCount];
            int imageCount = StoreUtil.splitCsv(imageList, strFace);
            if (resultCount != imageCount) {
                StoreUtil.logMessage("finger return  wrong number-FC:" + strCount
                                + "" + imageCount);
                dropResponse();
                return;
            }
        
            // Old results are cleared only after all six lists have passed, so a rejected reply
            // leaves the previous data in place.
            resultSet.removeAllElements();
            String result;
            Integer index;
            for (int ii = 0; ii < resultCount; ii++) {
                result = uinList[ii];
                resultSet.addElement(result);
                index = null;
                try {
                    result = imageList[ii];
                    index = Integer.valueOf(result);
                } catch (NumberFormatException e) {
                    // A face entry that is not a number is stored as 0, so offset 1 still holds an
                    // Integer for showResult.
                    index = new Integer(0);
                    StoreUtil.logMessage("error in finger-doNextResult:wrong numberformat of fc");
                    StoreUtil.logError(e);
                }

                resultSet.addElement(index);
                result = StoreUtil.urlDecode(nicknameList[ii]);
                result = result + "\n";
                resultSet.addElement(result);
                result = "QQ " + uinList[ii] + "\n";
                resultSet.addElement(result);
                // Gender "0" shows as male; any other value shows as female.
                if (genderList[ii].equals("0")) {
                    resultSet.addElement(KQQMIDlet.strings.maleTitleShort+"\n");
                } else {
                    resultSet.addElement(KQQMIDlet.strings.femaleTitleShort+"\n");
                }
                result = KQQMIDlet.strings.ageLabel + ageList[ii] + "\n";
                resultSet.addElement(result);
                result = KQQMIDlet.strings.regionLabel
                                + StoreUtil.urlDecode(provinceList[ii]);
                resultSet.addElement(result);
            }
            // The reply stays at the head of the queue while its results are browsed, so later
            // replies wait until Skip.
            showResult(0);      
            KQQMIDlet.display.setCurrent(resultForm);
        
        
	}

	public synchronized void handleHttpResponse(String request, String responseText) {
        
		// Only successful search replies count; another command or a non-zero RES returns without
		// queuing anything.
		String cmdStr=StoreUtil.getQueryParam("CMD", responseText).toUpperCase();
        String resultStr = StoreUtil.getQueryParam("RES", responseText);
       	
    	try {
        
	    	if (!cmdStr.equals("FINGER") || !resultStr.equals("0")) {
	    		return;
	    	}
	                 
	        responseQueue.addElement(responseText);
	        // A reply is parsed at once only if the queue was empty; otherwise it waits behind the
	        // reply on screen.
	        if (responseQueue.size() == 1)      
	            parseResponse(responseText);
		} catch (NumberFormatException nfe) {
			StoreUtil.logMessage("fingererror-wrongnum\uff01");
        	StoreUtil.logError(nfe);
		} catch (Exception e) {
			StoreUtil.logMessage("fingererror-exception");
			StoreUtil.logError(e);
		}
	}
		
	public void handleHttpError(String request, String responseText) {
        
		StoreUtil.logMessage("error in Finger-handleHttpError"+responseText);
	}
}
