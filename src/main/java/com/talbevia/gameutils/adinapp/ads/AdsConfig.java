/*
 * Keeps the pacing settings for full-screen, gift and banner ads in memory and mirrors them to
 * shared preferences. The constructor loads every value from preferences, falling back to built-in
 * defaults, and the save methods write the values back in the same text forms. Show steps for each
 * ad kind are stored as "cir:a,b#re:c,d" strings and parsed into a circle list and a re list.
 * parConfigFull and parConfigGift apply '&'-separated settings strings to the fields. The static
 * cfAdsInapp splits a ';'-separated config string and routes each section through the AdsHelper
 * singleton.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.content.Context;

import com.talbevia.gameutils.AppManager;
import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.sharepre.ShareBase;

import java.util.ArrayList;
import java.util.List;

public class AdsConfig {
    private Context mContext;

    public String cfShowSplash="";
    public int fullTotalOfday;
    public int fullLevelStart;
    public int fullNumover;
    public int fullDeltatime;
    public int typeLoadStart=1;

    public List<Integer> fullStepShowCircle;
    public List<Integer> fullStepShowRe;

    public int giftTotalOfday;
    public int giftDeltatime;
    public List<Integer> giftStepShowCircle;
    public List<Integer> giftStepShowRe;

    public List<Integer> bnStepShowCircle;
    public List<Integer> bnStepShowRe;

    /**
     * These default step strings are used when nothing is stored or when a stored string yields no
     * numbers; each one parses to circle [4] and re [4, 0].
     */
    private String stepShowFull="cir:4#re:4,0";
    private String stepShowBanner="cir:4#re:4,0";
    private String stepShowGift="cir:4#re:4,0";

    public AdsConfig(Context context){
        this.mContext=context;
        fullStepShowCircle=new ArrayList<>();
        fullStepShowRe=new ArrayList<>();

        giftStepShowCircle=new ArrayList<>();
        giftStepShowRe=new ArrayList<>();

        bnStepShowCircle=new ArrayList<>();
        bnStepShowRe=new ArrayList<>();

        loadFromPlayerPrefs();
    }

    /**
     * The parse methods only clear a list whose prefix appears, so values from an earlier call
     * survive when the stored string lacks that section. fullDeltatime and giftDeltatime are kept
     * in milliseconds, with a default of 30000.
     */
    public void loadFromPlayerPrefs(){
        cfShowSplash = ShareBase.getString(mContext, AdsShareKey.APP_KEY_CF_SHOW_SPLASH,"");

        String shwBN=ShareBase.getString(mContext, AdsShareKey.ADS_KEY_CF_STEP_BN,this.stepShowBanner);
        parConfigBN(shwBN);
        // If the stored string has neither section, for example "abc", both lists stay empty and
        // the defaults are parsed instead, so loading never leaves both banner lists empty.
        if(bnStepShowCircle.size()==0 && bnStepShowRe.size()==0){
            parConfigBN(this.stepShowBanner);
        }

        fullTotalOfday = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_ALLFULL_DAY, 200);
        fullLevelStart = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_LV_FULL_ST, 0);
        fullNumover = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_FULL_NUM_OVER,0);
        fullDeltatime = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_DELTA_TIME,30000);
        typeLoadStart=ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_TYPE_FULL_ST,1);

        String shwFull = ShareBase.getString(mContext, AdsShareKey.ADS_KEY_CF_STEP_FULL,stepShowFull);
        parSerStepFull(shwFull);
        if (fullStepShowCircle.size()==0 && fullStepShowRe.size()==0) {
            parSerStepFull(stepShowFull);
        }

        giftTotalOfday = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_ALLGIFT_DAY, 200);
        giftDeltatime = ShareBase.getInt(mContext, AdsShareKey.ADS_KEY_CF_GIFT_DETIME, 30000);

        String shwGIFT = ShareBase.getString(mContext, AdsShareKey.ADS_KEY_CF_STEP_GIFT,stepShowGift);
        parSerStepGift(shwGIFT);
        if(giftStepShowCircle.size()==0 && giftStepShowRe.size()==0){
            parSerStepGift(stepShowGift);
        }

        // Default banner setup runs only while AdsBannerDef reports that it is not yet
        // initialised.
        if(!AdsBannerDef.isInit){
            AdsBannerDef.getInstance().initDefBanner(mContext);
        }
    }

    public void saveAllConfig(){
        ShareBase.setString(mContext, AdsShareKey.APP_KEY_CF_SHOW_SPLASH,cfShowSplash);
        saveBNConfig();
        saveFullConfig();
        saveGiftConfig();
    }

    /**
     * Null or empty input is ignored. Otherwise the value is stored and initDefBanner is called
     * again after storing it. Any exception is swallowed.
     */
    public static void saveCfDefBanner(Context context, String defbanner){
        try {
            if(defbanner!=null && !defbanner.isEmpty()){
                ShareBase.setString(context, AdsShareKey.ADS_KEY_CF_BANNER_DEFAULT, defbanner);
                AdsBannerDef.getInstance().initDefBanner(context);
            }
        }catch (Exception e){

        }
    }

    /**
     * Writes nothing when both lists are empty, leaving the stored string unchanged. Otherwise it
     * builds the format parConfigBN reads: circle [4] and re [4, 0] give "cir:4#re:4,0", and an
     * empty circle list gives only "re:4,0".
     */
    public void saveBNConfig(){
        if(bnStepShowCircle.size()>0 || bnStepShowRe.size()>0) {
            String pars="";
            if(bnStepShowCircle.size()>0) {
                pars="cir:";
                for (int i = 0; i < bnStepShowCircle.size(); i++) {
                    if(i==0)pars+=String.valueOf(bnStepShowCircle.get(i));
                    else pars+=","+String.valueOf(bnStepShowCircle.get(i));
                }
            }
            if(bnStepShowRe.size()>0) {
                // The '#' separator is added only when a circle part comes before it.
                if(pars.length()>0) pars+="#re:";
                else pars="re:";

                for(int i=0;i<bnStepShowRe.size();i++){
                    if(i==0)pars+=String.valueOf(bnStepShowRe.get(i));
                    else pars+=","+String.valueOf(bnStepShowRe.get(i));
                }
            }
            ShareBase.setString(mContext, AdsShareKey.ADS_KEY_CF_STEP_BN,pars);
        }
    }

    /**
     * The integer settings are always written; the step string follows the same rules and format
     * as saveBNConfig.
     */
    public void saveFullConfig(){
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_ALLFULL_DAY, fullTotalOfday);
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_LV_FULL_ST, fullLevelStart);
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_FULL_NUM_OVER, fullNumover);
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_DELTA_TIME, fullDeltatime);
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_TYPE_FULL_ST, typeLoadStart);

        if(fullStepShowCircle.size()>0 || fullStepShowRe.size()>0) {
            String pars="";
            if(fullStepShowCircle.size()>0) {
                pars="cir:";
                for(int i=0;i<fullStepShowCircle.size();i++){
                    if(i==0)pars+=String.valueOf(fullStepShowCircle.get(i));
                    else pars+=","+String.valueOf(fullStepShowCircle.get(i));
                }
            }
            if(fullStepShowRe.size()>0) {
                if(pars.length()>0) pars+="#re:";
                else pars="re:";

                for(int i=0;i<fullStepShowRe.size();i++){
                    if(i==0)pars+=String.valueOf(fullStepShowRe.get(i));
                    else pars+=","+String.valueOf(fullStepShowRe.get(i));
                }
            }
            ShareBase.setString(mContext, AdsShareKey.ADS_KEY_CF_STEP_FULL,pars);
        }
    }

    /**
     * Works like saveFullConfig, for the gift total, the gift delay and the gift step lists.
     */
    public void saveGiftConfig(){
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_ALLGIFT_DAY, giftTotalOfday);
        ShareBase.setInt(mContext, AdsShareKey.ADS_KEY_CF_GIFT_DETIME, giftDeltatime);
        if (giftStepShowCircle.size()>0 || giftStepShowRe.size()>0) {
            String pars="";
            if(giftStepShowCircle.size()>0) {
                pars="cir:";
                for(int i=0;i<giftStepShowCircle.size();i++){
                    if(i==0)pars+=String.valueOf(giftStepShowCircle.get(i));
                    else pars+=","+String.valueOf(giftStepShowCircle.get(i));
                }
            }
            if(giftStepShowRe.size()>0) {
                if(pars.length()>0) pars+="#re:";
                else pars="re:";

                for(int i=0;i<giftStepShowRe.size();i++){
                    if(i==0)pars+=String.valueOf(giftStepShowRe.get(i));
                    else pars+=","+String.valueOf(giftStepShowRe.get(i));
                }
            }
            ShareBase.setString(mContext, AdsShareKey.ADS_KEY_CF_STEP_GIFT,pars);
        }
    }

    /**
     * The input is split into sections on '#'. A section starting with "cir:" replaces
     * bnStepShowCircle, one starting with "re:" replaces bnStepShowRe, and any other section is
     * ignored. Entries that are not integers are skipped, so "cir:1,x,3" gives [1, 3] and "cir:"
     * alone leaves the list empty. If a prefix repeats, the last section wins because each one
     * clears its list first.
     */
    public void parConfigBN(String rsp){
        if(rsp==null || rsp.length()==0)return;

        String []ss=rsp.split("#");//cir:1,2,3#re:0,1,2
        for(int i=0;i<ss.length;i++) {
            if(ss[i].startsWith("cir:")){
                String tmp=ss[i].substring(4);
                String []stepCir=tmp.split(",");
                bnStepShowCircle.clear();
                for(int j=0;j<stepCir.length;j++){
                    try {
                        int vc= Integer.parseInt(stepCir[j]);
                        bnStepShowCircle.add(vc);
                    }catch (Exception e){

                    }
                }
            }else if(ss[i].startsWith("re:")){
                String tmp=ss[i].substring(3);
                String []stepre=tmp.split(",");
                bnStepShowRe.clear();
                for(int j=0;j<stepre.length;j++){
                    try {
                        int vc= Integer.parseInt(stepre[j]);
                        bnStepShowRe.add(vc);
                    }catch (Exception e){

                    }
                }
            }
        }
    }

    /**
     * Uses the same parsing rules as parConfigBN, filling the full-screen step lists.
     */
    public void parSerStepFull(String rsp){
        if(rsp==null || rsp.length()==0)return;

        String []ss=rsp.split("#");//cir:1,2,3#re:0,1,2
        for(int i=0;i<ss.length;i++) {
            if(ss[i].startsWith("cir:")){
                String tmp=ss[i].substring(4);
                String []stepCir=tmp.split(",");
                fullStepShowCircle.clear();
                for(int j=0;j<stepCir.length;j++){
                    try {
                        int vc= Integer.parseInt(stepCir[j]);
                        fullStepShowCircle.add(vc);
                    }catch (Exception e){

                    }
                }
            }else if(ss[i].startsWith("re:")){
                String tmp=ss[i].substring(3);
                String []stepre=tmp.split(",");
                fullStepShowRe.clear();
                for(int j=0;j<stepre.length;j++){
                    try {
                        int vc= Integer.parseInt(stepre[j]);
                        fullStepShowRe.add(vc);
                    }catch (Exception e){

                    }
                }
            }
        }
    }
    /**
     * Uses the same parsing rules as parConfigBN, filling the gift step lists.
     */
    public void parSerStepGift(String rsp){
        if(rsp==null || rsp.length()==0)return;

        String []ss=rsp.split("#");//cir:1,2,3#re:0,1,2
        for(int i=0;i<ss.length;i++) {
            if(ss[i].startsWith("cir:")){
                String tmp=ss[i].substring(4);
                String []stepCir=tmp.split(",");
                giftStepShowCircle.clear();
                for(int j=0;j<stepCir.length;j++){
                    try {
                        int vc= Integer.parseInt(stepCir[j]);
                        giftStepShowCircle.add(vc);
                    }catch (Exception e){

                    }
                }
            }else if(ss[i].startsWith("re:")){
                String tmp=ss[i].substring(3);
                String []stepre=tmp.split(",");
                giftStepShowRe.clear();
                for(int j=0;j<stepre.length;j++){
                    try {
                        int vc= Integer.parseInt(stepre[j]);
                        giftStepShowRe.add(vc);
                    }catch (Exception e){

                    }
                }
            }
        }
    }

    /**
     * rsp must not be null. A non-numeric value makes Integer.parseInt throw, and any entries
     * before it stay applied. Prefixes are tried in the order of hd, and unknown entries are
     * ignored. The example above sets fullTotalOfday to 128, fullLevelStart to 6, fullNumover to 3
     * and fullDeltatime to 60000. The full-screen fields change only in memory here;
     * saveFullConfig writes them to preferences.
     */
    public void parConfigFull(String rsp){
        // entries separated by '&', e.g. to:128&lv:6&ov:3&del:60&turnspl:25&aftertimesspl:40
        String []ss=rsp.split("&");
        String hd[]={"to:","lv:","ov:","del:",
                "typestart:","step:","turnspl:","aftertimesspl:","delttimesspl:"};

        for(int i=0;i<ss.length;i++) {
            if(ss[i].startsWith(hd[0])){
                String tmp=ss[i].substring(hd[0].length());
                fullTotalOfday= Integer.parseInt(tmp);
            }else if(ss[i].startsWith(hd[1])){
                String tmp=ss[i].substring(hd[1].length());
                fullLevelStart= Integer.parseInt(tmp);
            }else if(ss[i].startsWith(hd[2])){
                String tmp=ss[i].substring(hd[2].length());
                fullNumover= Integer.parseInt(tmp);
            }else if(ss[i].startsWith(hd[3])){
                String tmp=ss[i].substring(hd[3].length());
                fullDeltatime= Integer.parseInt(tmp);
                fullDeltatime=fullDeltatime*1000;//convert to ms
            }else if(ss[i].startsWith(hd[4])){//typestart
                String tmp=ss[i].substring(hd[4].length());
                typeLoadStart= Integer.parseInt(tmp);
            }else if(ss[i].startsWith(hd[5])){//step
                String tmp=ss[i].substring(hd[5].length());
                // The step value uses '#' and ',' but never '&', so it survives the split above
                // intact, as in "step:cir:2#re:3,2".
                parSerStepFull(tmp);//cir:1,2,3#re:0,1,2
            }else if(ss[i].startsWith(hd[6])){//turnspl
                // The three splash settings skip the fields and go straight to preferences through
                // the application context from AppManager.
                String tmp=ss[i].substring(hd[6].length());
                int tmpi= Integer.parseInt(tmp);
                ShareBase.setInt(AppManager.getMapp(),AdsShareKey.APP_KEY_TURN_SHOW_SPLASH,tmpi);
            }else if(ss[i].startsWith(hd[7])){//aftertimesspl
                String tmp=ss[i].substring(hd[7].length());
                int tmpi= Integer.parseInt(tmp);
                ShareBase.setInt(AppManager.getMapp(),AdsShareKey.ADS_KEY_CF_SHOW_SPLASH_AT_OPEN,tmpi);
            }else if(ss[i].startsWith(hd[8])){//delttimesspl
                String tmp=ss[i].substring(hd[8].length());
                int tmpi= Integer.parseInt(tmp);
                // Zero or negative values are dropped, which keeps the stored splash interval.
                if(tmpi>0)
                ShareBase.setInt(AppManager.getMapp(),AdsShareKey.ADS_KEY_CF_DELT_TIMES_SHOW_SPLASH,tmpi);
            }
        }
    }

    /**
     * Follows the same rules as parConfigFull: rsp must not be null, and a bad number throws. The
     * example above sets giftTotalOfday to 128 and giftDeltatime to 60000, and parses
     * "cir:2#re:3,2" into circle [2] and re [3, 2].
     */
    public void parConfigGift(String rsp){
        // entries separated by '&', e.g. to:128&del:60&step:cir:2#re:3,2
        String []ss=rsp.split("&");
        String hd[]={"to:","del:",
                "step:"};

        for(int i=0;i<ss.length;i++) {
            if(ss[i].startsWith(hd[0])){//total
                String tmp=ss[i].substring(hd[0].length());
                giftTotalOfday= Integer.parseInt(tmp);
            }else if(ss[i].startsWith(hd[1])){//delttime
                String tmp=ss[i].substring(hd[1].length());
                giftDeltatime= Integer.parseInt(tmp);
                giftDeltatime=giftDeltatime*1000;//convert to ms
            }else if(ss[i].startsWith(hd[2])){//step
                String tmp=ss[i].substring(hd[2].length());
                parSerStepGift(tmp);//cir:1,2,3#re:0,1,2
            }
        }
    }

    /**
     * Overwrites the whole id string that AdsBase.getAid reads, without checking its format.
     */
    public static void addAdsIdInapp(Context context, String rspAddIdInapp){
        ShareBase.setString(context, AdsShareKey.ADS_KEY_IDS, rspAddIdInapp);
    }

    /**
     * Does nothing when context or rspcf is null, and sections with other prefixes are ignored.
     * Section text must not contain ';'. Example: "full:to:128&del:60;bn:cir:2" passes
     * "to:128&del:60" to the parConfigFull method of AdsHelper and "cir:2" to its parConfigBN
     * method.
     */
    public static void cfAdsInapp(Context context, String rspcf){
        // sections separated by ';', each starting with full:, gift: or bn:
        if(context!=null && rspcf!=null){
            String []ss=rspcf.split(";");
            for(int i=0;i<ss.length;i++){
                if(ss[i].startsWith("full:")){
                    String rifu=ss[i].substring("full:".length());
                    LogUtil.logD("cfAdsInapp full="+rifu);
                    AdsHelper.getInstance().parConfigFull(context, rifu);
                }else if(ss[i].startsWith("gift:")){
                    String rifu=ss[i].substring("gift:".length());
                    LogUtil.logD("cfAdsInapp gift="+rifu);
                    AdsHelper.getInstance().parConfigGift(context, rifu);
                }else if(ss[i].startsWith("bn:")){
                    String rifu=ss[i].substring("bn:".length());
                    LogUtil.logD("cfAdsInapp banner="+rifu);
                    AdsHelper.getInstance().parConfigBN(context,rifu);
                }
            }
        }
    }

}
