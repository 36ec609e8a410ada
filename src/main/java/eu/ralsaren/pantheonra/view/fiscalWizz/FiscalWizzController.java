/*
 * Drives the wizard's page flow for FiscalWizzActivity. The activity first sets the starting
 * index, then bind loads the pages, looks up the Back, Next and Finish buttons, and shows the page
 * at that index. Button clicks route to goBack, goNext and finishWizard. The back and next
 * handlers consult optional page interfaces (IstateableView for steps inside a page,
 * IvalidatableView and IpersistableView) before calling showPage, which swaps the fragment and
 * updates index. Finish starts an upload sync and returns to HomeActivity, while the exit dialog
 * only finishes the activity.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz;

import app.api.TransferDirection;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import java.util.List;

/**
 * Tracks the current page index into the list from PageFragmentFactory and keeps the Back, Next and
 * Finish buttons in step with it. pages, buttons and activity stay null until bind.
 */
public class FiscalWizzController
{
    private List<Fragment> pages;
    private Button nextButton;
    private Button backButton;
    private Button finishButton;
    /**
     * Position in pages of the fragment currently shown. Starts at 0 and is changed by showPage
     * and finishWizard.
     */
    private int index;
    private PageFragmentFactory pageProvider;
    private AppCompatActivity activity;
    private FragmentManager fragmentManager;

    public FiscalWizzController()
    {
        // Pages come from a shared factory instance, but they are only read into pages when bind
        // runs.
        pageProvider = PageFragmentFactory.getInstance();
        index = 0;
    }

    // triggered on Finish click
    private void finishWizard()
    {
        // Resets to the first page before the upload starts and the activity closes.
        index = 0;

        // start upload process
        SyncDataService.startSyncWithRestore(activity, TransferDirection.UPLOAD, false);

        // and return to home activity
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TOP drops activities above an existing HomeActivity. finish then closes the wizard
        // itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Go to the next page.
     */
    private void goNext()
    {
        // Hides the soft keyboard on every Next click, whether or not the page changes.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // An IstateableView page not yet on its last step blocks the move even if it would
        // validate. On the last page nothing moves.
        Fragment currentPage = pages.get(index);
        
        // check if it allowed to leave to the next page
        if (currentPage instanceof IstateableView && ! ((IstateableView) currentPage).isFinished())
        {
            ((IstateableView) currentPage).moveNext();
        }
        else if (index != (pages.size() - 1))
        {
            // Pages that are not an IvalidatableView always pass. A failed validation stays on the
            // page without any callback.
            if (!(currentPage instanceof IvalidatableView) || ((IvalidatableView) currentPage).isValid())
            {
                // Persistence happens only after validation passes, right before leaving the page.
                if (currentPage instanceof IpersistableView)
                {
                    ((IpersistableView) currentPage).persist();
                }
                // For example, with 3 pages at index 1: showPage(2) sets index to 2, and the check
                // below swaps Next for Finish.
                showPage(index + 1);
                // Re-reads the new page so an IstateableView starts at its first step.
                currentPage = pages.get(index);
                if (currentPage instanceof IstateableView)
                {
                    ((IstateableView) currentPage).moveFirst();
                }
            }
        }

        // Finish is made visible only here. showPage only hides Next on the last page.
        if (index == pages.size() - 1)
        {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        }
    }

    private void goBack()
    {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Fragment currentPage = pages.get(index);
        // check if it allowed to leave to the previous page
        if ((currentPage instanceof IstateableView) && ! ((IstateableView) currentPage).isStarting())
        {
            ((IstateableView) currentPage).movePrev();
        }
        else if (index != 0)
        {
            showPage((index - 1));
            // Entering the previous page from behind puts an IstateableView on its last step,
            // mirroring moveFirst in goNext.
            currentPage = pages.get(index);
            if (currentPage instanceof IstateableView)
            {
                ((IstateableView) currentPage).moveLast();
            }
        }
        // Any page before the last restores Next and hides Finish, undoing the switch made in
        // goNext.
        if (index < (pages.size() - 1))
        {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    private void showPage(int pageIdx)
    {
        try
        {
            Fragment page = pages.get(pageIdx);

            // replace puts the page into the container R.id.pageList under the tag "fragment",
            // removing the fragment shown before.
            FragmentTransaction tx = fragmentManager.beginTransaction();

            tx.replace(R.id.pageList, page, "fragment");
            tx.commit();
        }
        catch (Exception e) {
        }
        finally {
            // index is set in finally, so it is recorded even when pages is still null before
            // bind. The get throws, the exception is swallowed, and no fragment is shown.
            index = pageIdx;
        }
    
        // The buttons are null before bind, so button updates are skipped then.
        if (backButton != null)
        {
            if (index == 0)
            {
                backButton.setVisibility(View.GONE);
            }
            else
            {
                backButton.setVisibility(View.VISIBLE);
            }
        }
        if (pages != null && !pages.isEmpty())
        {
            // Next is hidden on the last page, but Finish is not shown here; goNext does that.
            if (index == pages.size() - 1)
            {
                nextButton.setVisibility(View.GONE);
            }
            else
            {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getIndex()
    {
        return index;
    }

    protected void showExitDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.wizz_app_exit_title));
        alertDialogBuilder
                .setMessage(activity.getString(R.string.wizz_app_exit_message))
                .setPositiveButton(activity.getString(R.string.app_common_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Yes closes the activity without running the upload that finishWizard
                        // starts.
                        activity.finish();
                    }
                })
                .setNegativeButton(activity.getString(R.string.app_common_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Call after the activity's content view is set. It stores the activity, reads the pages,
     * wires the three buttons to goBack, goNext and finishWizard, and ends by showing the page at
     * the current index.
     */
    public void bind(final AppCompatActivity activity)
    {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();

        pages = pageProvider.getAllPages();
        backButton = (Button)this.activity.findViewById(R.id.prevButton);
        nextButton = (Button)this.activity.findViewById(R.id.nextButton);
        finishButton = (Button)this.activity.findViewById(R.id.finishButton);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goBack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goNext();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finishWizard();
            }
        });

        // initialize wizard
        showPage(index);
    }

    public void setIndex( final int idx )
    {
        // An equal index is skipped. setIndex(0) before bind therefore does nothing, and bind
        // shows page 0.
        if (idx != index)
        {
            showPage( idx );
        }
    }
}
