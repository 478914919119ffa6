/*
 * Defines the shared state and contract for an ad network adapter that loads and shows banner,
 * full-screen and gift ads. Subclasses implement the abstract load, show and banner-view methods.
 * They track progress in the shared loaded and loading flags and retry counters, and report back
 * through the stored load and show callbacks. getAid supplies the ad unit id for a given network
 * and ad type from a preference string, choosing one id at random when several are listed.
 */
package com.talbevia.gameutils.adinapp.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talbevia.gameutils.mutil.LogUtil;
import com.talbevia.gameutils.sharepre.ShareBase;
import com.google.android.gms.ads.AdSize;

import java.util.Random;

public abstract class AdsBase {
    protected Activity mActivity;
    protected Context mContext;

    public int adsType;
    public boolean isBannerLoaded;
    public boolean isFullLoaded;
    public boolean isGiftLoaded;
    protected boolean isBannerLoading;
    protected boolean isFullLoading;
    protected boolean isGiftLoading;
    protected boolean isReward;
    protected int BannerTryLoad;
    protected int FullTryLoad;
    protected int GiftTryLoad;
    protected int toTryLoad =2;

    protected AdsListennerLoad cbBNLoad, cbFullLoad, cbGiftLoad;
    protected AdsListennerShow cbFullShow, cbGiftShow;

    public boolean getFullLoaded(){
        return isFullLoaded;
    }

    public boolean getGiftLoaded(){
        return isGiftLoaded;
    }

    /**
     * InitAds runs from this constructor before any subclass field initializers or constructor
     * body, so an override must not depend on subclass fields being set yet. mActivity and
     * mContext are still null at this point unless InitAds itself assigns them.
     */
    public AdsBase(){
        InitAds();
    }

    public abstract void InitAds();

    //BN-----------------------
    protected abstract void setAdSize(AdSize size);

    protected abstract void loadBanner(Activity context, int TypeStart, AdsListennerLoad cb);
    /**
     *
     * @param context context
     * @param size AdSize
     * @param container container
     * @param cb    callback
     */
    public abstract void loadBannerOneTimes(Context context, AdSize size, ViewGroup container, AdsListennerLoad cb);

    public abstract View getBannerViewOneTimes();

    protected abstract View getBannerView();
    protected abstract void hideBanner();

    public abstract void loadFull(boolean isShow, AdsListennerLoad cb);
    protected abstract void tryLoadFull();
    public abstract boolean showFull(Context context, AdsListennerShow cb);

    public abstract void loadGift( AdsListennerLoad cb);
    protected abstract void tryLoadGift();
    public abstract boolean showGift(Activity context, AdsListennerShow cb);

    protected boolean isLoadSplash=false;

    /**
     * Returns an empty string in any of these cases: typeNetWork is outside 0..3, typeAds is
     * outside 0..4, mContext is null, nothing is stored, or no section matches. The two indexes
     * select entries from parallel arrays: typeNetWork picks a network prefix, and typeAds picks a
     * type prefix plus the preference key under which the chosen index is saved. Example: stored
     * "gg:b:id1,id2&f:id3" with typeNetWork 0 and typeAds 1 narrows to "b:id1,id2&f:id3", then
     * "id1,id2", then id1 or id2 at random.
     */
    protected String getAid(int typeNetWork, int typeAds){
        String ss="";
        if(typeNetWork<0 || typeNetWork>3 || mContext==null || typeAds <0 || typeAds>4)return ss;
        String nameNetworks[]= new String[]{"gg:","fb:","u:","ir:" };
        String typeGadsNames[]={"a:","b:","f:","g:","fs:"};
        String typeADSaveIds[]={AdsShareKey.ADS_KEY_IDX_APP,AdsShareKey.ADS_KEY_IDX_BN,
                AdsShareKey.ADS_KEY_IDX_FULL,AdsShareKey.ADS_KEY_IDX_GIFT,AdsShareKey.ADS_KEY_IDX_FULLSPL};

        // stored ids: "<network>:<type>:id1,id2&<type>:id3#<network>:..."
        String tmp= ShareBase.getString(mContext, AdsShareKey.ADS_KEY_IDS,"");
        int cnt=tmp.length();

        ShareBase.getInt(mContext, typeADSaveIds[typeAds]+typeNetWork,0);
        if(cnt>0){

            String []rsp=tmp.split("#");
            if(rsp!=null){
                for(int i=0;i<rsp.length;i++){
                    tmp=rsp[i].trim();
                    // Only the first section whose network prefix matches is used; the break after
                    // it ends the outer loop.
                    if(tmp.startsWith(nameNetworks[typeNetWork])){
                        String szId=tmp.substring(nameNetworks[typeNetWork].length());

                        String sidName=typeGadsNames[typeAds];

                        // The network section's remainder is split on '&' into per-type parts,
                        // each starting with a type prefix such as "b:".
                        rsp =szId.split("&");
                        if(rsp!=null){

                            for(i=0;i<rsp.length;i++){
                                tmp=rsp[i].trim();
                                if(tmp.startsWith(sidName)){
                                    tmp=tmp.substring(sidName.length());
                                    // pick one of the comma separated ids at random
                                    String []isi =tmp.split(",");
                                    if(isi!=null && isi.length>0) {
                                        // The generator is seeded from the clock, so the choice
                                        // varies between calls; with a single id, nextInt(1)
                                        // always yields 0. The picked index is stored under the
                                        // type key followed by the network number, for example the
                                        // banner key followed by "0".
                                        int randno = new Random(System.currentTimeMillis()).nextInt(isi.length);
                                        ss = isi[randno];
                                        ShareBase.setInt(mContext,typeADSaveIds[typeAds]+typeNetWork,randno);
                                    }

                                    break;
                                }
                            }//end for

                        }
                        break;
                    }
                }//end for

            }
        }//end if tmp.length>0
        LogUtil.logD("AdsBase getAid provider="+nameNetworks[typeNetWork]
                +" typeads="+typeGadsNames[typeAds]+" id="+ss);

        return ss;
    }

}
