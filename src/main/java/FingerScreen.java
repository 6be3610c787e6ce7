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
        
    public Command commandDetail 	= null;
    public Command commandPrev   	= null;
    public Command commandNext   	= null;
    public Command commandBack   	= null;
    public Command commandSkip 		= null;
        
    private Vector resultSet = new Vector();
    private Vector responseLogger = new Vector();
    public int resultIndex = 0;
    public int resultCount = 0;
        
    private final int stepFirst = 0;
    private final int stepSecond = 1;
    private final int stepThird = 2;
    private int currentStep = stepFirst;
    private Form resultForm = null;
    private List firstList = null;
    private List secondList = null;
    private String strAge[] = {"< 16", "16 - 22", "22 - 30", "30 - 40", "> 40"};
    private List thirdList = null;
    private String strGender[] = new String[2];
    
    public String second = null;
    public String thirdCode = null;
    public String first = null;
    private final int kGSize = 7;
    
    public FingerScreen() {
               
        commandDetail = new Command(KQQMIDlet.strings.addAsFriend, Command.SCREEN, 2);
        commandPrev = new Command(KQQMIDlet.strings.prevPage, Command.SCREEN, 2);
        commandNext = new Command(KQQMIDlet.strings.nextPage, Command.SCREEN, 1);
        commandBack = new Command(KQQMIDlet.strings.back, Command.BACK, 3);        
        commandSkip = new Command(KQQMIDlet.strings.back, Command.BACK, 3);        
                
        strGender[0] = KQQMIDlet.strings.maleTitle;                
        strGender[1] = KQQMIDlet.strings.femaleTitle;                
                     
        firstList = new List(KQQMIDlet.strings.selectProvince, Choice.IMPLICIT, KQQMIDlet.strings.provinces, null);      
        firstList.addCommand(commandBack);
        firstList.setCommandListener(this);

        secondList = new List(KQQMIDlet.strings.selectAgeRange, Choice.IMPLICIT, strAge, null);
        secondList.addCommand(commandBack);
        secondList.setCommandListener(this);
        
        thirdList = new List(KQQMIDlet.strings.selectGender, Choice.IMPLICIT, strGender, null);
        thirdList.addCommand(commandBack);
        thirdList.setCommandListener(this);        
    }

    public void reset() {
        
        currentStep = stepFirst;
        showStep(stepFirst);
    }
        
    //show the fingered result
    private void showResult(int i) {
        
        resultIndex = i;
        if (resultIndex >= resultSet.size())                
           return;                
        
        int ii  = resultIndex*kGSize;
        resultForm = new Form(KQQMIDlet.strings.queryResult);                                
        resultForm.addCommand(commandDetail);
        resultForm.addCommand(commandPrev);
        resultForm.addCommand(commandNext);
        resultForm.addCommand(commandSkip);
        resultForm.setCommandListener(this);

        int photoIndex = ((Integer)resultSet.elementAt(ii+1)).intValue();

        Image img = KQQMIDlet.resources.imageCache.getIcon(photoIndex, 10);
        ImageItem imgItem = new ImageItem(null, img, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, null);
                                
        resultForm.append(imgItem);
        for (int jj = 2; jj < kGSize; jj++)
            resultForm.append((String)resultSet.elementAt(ii+jj));
    }
        
    public synchronized void commandAction(Command command, Displayable displayable) {
		
    	try{
		if (command == List.SELECT_COMMAND) {        
        
	        switch (currentStep) {
	            case stepFirst :
	                first = Long.toString((firstList.getSelectedIndex()+2)%34);
	                showStep(stepSecond);
	                break;
	            case stepSecond :
	                second = Long.toString(secondList.getSelectedIndex());
	                showStep(stepThird);
	                break;
	            case stepThird :
	                thirdCode = Long.toString(thirdList.getSelectedIndex());
	                KQQMIDlet.loginHandler.showMainScreen();
	                
	                //start the search
	                KQQMIDlet.connectionManager.finger(second, thirdCode, first, this);
	                break;
	        }
	        return;
		}
		else if (command == commandDetail) {
					KQQMIDlet.detailViewer.showAddFriend(resultForm, (String)resultSet.elementAt(kGSize*resultIndex));
        } else if (command == commandPrev) {        
	            
	        resultIndex--;            
	        if (resultIndex < 0)
	            resultIndex = resultCount - 1;                                      
	                                        
				showResult(resultIndex);
	            KQQMIDlet.display.setCurrent(resultForm);
        } else if (command == commandNext) {        
		            
            resultIndex++;            
            if (resultIndex >= resultCount)
                resultIndex = 0;    
                                
            showResult(resultIndex);
            KQQMIDlet.display.setCurrent(resultForm);
        } else if (command == commandBack) {

			switch (currentStep) {
			case stepFirst:
				KQQMIDlet.homeScreen.show(0);
				break;
			case stepSecond:
				showStep(stepFirst);
				break;
			case stepThird:
				showStep(stepSecond);
				break;
			}
		} else if (command == commandSkip) {

			KQQMIDlet.loginHandler.showMainScreen();
			if (responseLogger.size() > 0)
				dropResponse();
		}
    	} catch (Exception e) {
    		StoreUtil.logMessage("error in finger-commandAction");
			StoreUtil.logError(e);
    	}
	}
        
    private void showStep(int step) {
        
        currentStep = step;
        switch (currentStep) {
            case stepFirst :
            	KQQMIDlet.display.setCurrent(firstList);
                break;
            case stepSecond :
                KQQMIDlet.display.setCurrent(secondList);
                break;
            case stepThird : 
                KQQMIDlet.display.setCurrent(thirdList);
                break;
        }
    }
        
    //the reply at the head leaves the queue (skipped, or it shows no result form), and the next one queued is shown
    private void dropResponse() {
        responseLogger.removeElementAt(0);
        if (responseLogger.size() > 0)
            parseResponse((String) responseLogger.elementAt(0));
    }

    public void parseResponse(String response) {
    	
		String strUin = StoreUtil.getQueryParam("SN", response);
		String strServerUin = StoreUtil.getQueryParam("UN", response);
		String strNickName = StoreUtil.getQueryParam("NK", response);
		String strAgeList = StoreUtil.getQueryParam("AG", response);
		String strGenderList = StoreUtil.getQueryParam("SX", response);
		String strProvince = StoreUtil.getQueryParam("PV", response);
		String strFace = StoreUtil.getQueryParam("FC", response);
    	
        try {
                resultCount = Integer.parseInt(strUin);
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
        int maxCount = (strServerUin == null) ? 0 : strServerUin.length() + 1;
        if (resultCount > maxCount) {
               StoreUtil.logMessage("finger return  wrong number-UN:" + strUin);
               dropResponse();
               return;
        }
       	
                
           //The are all tokens
           //Uin, nickname,Age,Gender,Province
            int uinCount;
            String uinList[] = new String[resultCount];
            uinCount = StoreUtil.splitCsv(uinList, strServerUin);
            if (resultCount != uinCount) {
                StoreUtil.logMessage("finger return  wrong number-UN:" + strUin
                                + "" + uinCount);
                dropResponse();
                return;
            }
        
            String nicknameList[] = new String[resultCount];
            int nicknameCount = StoreUtil.splitCsv(nicknameList, strNickName);
            if (resultCount != nicknameCount) {
                StoreUtil.logMessage("finger return  wrong number-NK:" + strUin
                                + "" + nicknameCount);
                dropResponse();
                return;
            }
        
            String ageList[] = new String[resultCount];
            int ageCount = StoreUtil.splitCsv(ageList, strAgeList);
            if (resultCount != ageCount) {
                StoreUtil.logMessage("finger return  wrong number-AG:" + strUin
                                + "" + ageCount);
                dropResponse();
                return;
            }
        
            String genderList[] = new String[resultCount];
            int genderCount = StoreUtil.splitCsv(genderList, strGenderList);
            if (resultCount != genderCount) {
                StoreUtil.logMessage("finger return  wrong number-SX:" + strUin
                                + "" + genderCount);
                dropResponse();
                return;
            }
        
            String provinceList[] = new String[resultCount];
            int provinceCount = StoreUtil.splitCsv(provinceList, strProvince);
            if (resultCount != provinceCount) {
                StoreUtil.logMessage("finger return  wrong number-PV:" + strUin
                                + "" + provinceCount);
                dropResponse();
                return;
            }
        
            String imageList[] = new String[resultCount];
            int imageCount = StoreUtil.splitCsv(imageList, strFace);
            if (resultCount != imageCount) {
                StoreUtil.logMessage("finger return  wrong number-FC:" + strUin
                                + "" + imageCount);
                dropResponse();
                return;
            }
        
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
            showResult(0);      
            KQQMIDlet.display.setCurrent(resultForm);
        
        
	}

	public synchronized void handleHttpResponse(String request, String responseText) {
        
		String tempStr=StoreUtil.getQueryParam("CMD", responseText).toUpperCase();
        String resultStr = StoreUtil.getQueryParam("RES", responseText);
       	
    	try {
        
	    	if (!tempStr.equals("FINGER") || !resultStr.equals("0")) {
	    		return;
	    	}
	                 
	        responseLogger.addElement(responseText);
	        if (responseLogger.size() == 1)      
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
