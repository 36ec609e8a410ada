/*
 * Lazily creates a single shared factory that turns a page index into a new wizard page fragment.
 * The ordered list of page classes is rebuilt from the current session user on every request, so
 * admins see extra user pages. getAllPages instantiates every configured page in order through
 * getPage.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.monitor.Log;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.certificate.CertificatePageFragment;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.company.CompanyUnitPageFragment;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.printer.PrinterPageFragment;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.user.UserPageFragment;
import ui.users.UsersFragment;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.welcome.Welcome;
import eu.ralsaren.pantheonra.view.fiscalWizz.steps.welcome.WizzFinished;

import java.util.ArrayList;
import java.util.List;

public class PageFragmentFactory {
    private static PageFragmentFactory _instance;

    /**
     * Ordered page classes, where a page's position in this list is the pageId passed to getPage.
     */
    private ArrayList<Class> pageMap = new ArrayList<Class>();


    private PageFragmentFactory(){

    }

    public static PageFragmentFactory getInstance(){
        if(_instance==null){
            _instance = new PageFragmentFactory();
        }
        return _instance;
    }
    
    /**
     * Admins get 7 pages (Welcome, UserPage, Certificate, CompanyUnit, Printer, Users,
     * WizzFinished) and other users get 5. So pageId 1 is UserPageFragment for an admin but
     * CertificatePageFragment otherwise.
     */
    private void configPages(){
        _instance.pageMap.clear();
        _instance.pageMap.add(Welcome.class);

        if(SessionManager.getCurrentUser().isAdmin()) {
            _instance.pageMap.add(UserPageFragment.class);
        }

        _instance.pageMap.add(CertificatePageFragment.class);
        _instance.pageMap.add(CompanyUnitPageFragment.class);
        _instance.pageMap.add(PrinterPageFragment.class);

        if(SessionManager.getCurrentUser().isAdmin()) {
            _instance.pageMap.add(UsersFragment.class);
        }
        _instance.pageMap.add(WizzFinished.class);
    }

    /**
     * pageId must fall within the rebuilt list, or ArrayList.get throws. A class that cannot be
     * instantiated through newInstance is logged, and null is returned.
     */
    public Fragment getPage(int pageId){
        configPages();
        Class pageClass = pageMap.get(pageId);
        if(pageClass!=null) {
            try {
                return (Fragment) pageClass.newInstance();
            }catch (Exception ex){
                Log.errorWithThrowable("PageFragmentFactory","Error creating new instance of fragment", ex);
            }
        }
        return null;
    }

    /**
     * getPage rebuilds the list again on each call. The result holds one new fragment per
     * configured page, with a null entry wherever instantiation failed.
     */
    public List<Fragment> getAllPages(){
        configPages();
        ArrayList<Fragment> pages = new ArrayList<Fragment>();

        for(int i=0;i<pageMap.size();i++){
            pages.add(getPage(i));
        }

        return pages;
    }
}
