package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;

/* this enum defines all the catctl.pl options by abbreviation */
public enum CatctlValidArgs {
    n("n"),
    N("N"),
    t("t"),
    T("T"),
    z("z");

    private final String argOption;

    CatctlValidArgs(String argOption){
        this.argOption=argOption;
    }

    public static boolean isArgValid(String argOption, String targetVersion){
        for(CatctlValidArgs arg:CatctlValidArgs.values()){
            if (arg.argOption.equals(argOption)){
                //t is only valid for target versions 21 and later; the other options are always valid
                switch (argOption){
                    case "t":
                        if(Utilities.cmpVersions(targetVersion,Version.V21)>=0){
                            return true;
                        }
                        break;
                    default: return true; }
            }
        }
        return false;
    }

    public String getArgOption(){
        return argOption;
    }

}
