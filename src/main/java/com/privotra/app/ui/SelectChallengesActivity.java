/*
 * Lets the user pick bowling challenges across tabbed pages and returns the picks to the caller as
 * a result. Each tab pairs a name with a static loader that asks BowlerServices for one list and
 * pushes the reply into that tab's content page. Completed mode swaps in a shorter tab set and
 * hides search. Lists reported back through onContentChanged are cached by pager position, so
 * reselecting a tab redraws from the cache instead of fetching again. One status line shows
 * loading, empty or error text for the page on screen, and accepted challenges and challenged
 * bowlers build up until Done returns them.
 */
package com.privotra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.ChallengeResult;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.ui.adapter.ChallengesAdapter;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every content page it creates gets this activity as its ActionCallback, so row actions from any
 * tab land in the same accepted and challengedBowlers lists.
 */
public class SelectChallengesActivity extends AppCompatActivity implements ChallengesAdapter.ActionCallback {

    public static final int RESULT_KEY = 3127;
    public static final String BUTTON_TITLE_KEY = "BUTTON_TITLE";
    public static final String COMPLETED_MODE_KEY = "COMPLETED_MODE";

    /**
     * The three result extras belong together: NEW_CHALLENGES_EXTRA and CHALLENGES_HANDICAP_EXTRA
     * hold parallel lists, where handicap entry i belongs to bowler i.
     */
    public static final String ACCEPTED_CHALLENGES_EXTRA = "CHALLENGES_EXTRA";
    public static final String NEW_CHALLENGES_EXTRA = "NEW_CHALLENGES_EXTRA";
    public static final String CHALLENGES_HANDICAP_EXTRA = "CHALLENGES_TYPE_EXTRA";

    /**
     * Caps the combined count of accepted challenges and challenged bowlers in
     * canAddMoreChallenges. The same value is also passed to the Active, Matches and Followers
     * requests.
     */
    private static final int MAX_CHALLENGES = 50;

    /**
     * Lets the static tab tables name a fetch without an activity instance. The loader gets only
     * the target page and must reach the activity, if at all, through that page.
     */
    private interface Loader {
        void onTabLoad(SelectChallengesContentFragment frag);
    }

    private static class Tab {
        private String name;
        private Loader loader;

        public void load(SelectChallengesContentFragment frag) {
            loader.onTabLoad(frag);
        }

        public Tab(String name, Loader loader) {
            this.name = name;
            this.loader = loader;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Shared by every instance because it is static. A tab's index here is also its pager
     * position, its index in fragments and its cache key. Loaders never write the cache; only
     * onContentChanged fills it.
     */
    private static Tab[] TABS = {
            new Tab("Pending", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getPending(frag);
                }
            }),
            new Tab("Active", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getActive(frag);
                }
            }),
            new Tab("Matches", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getMatches(frag);
                }
            }),
            new Tab("Followers", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getFollowers(frag);
                }
            })
    };

    /**
     * Used instead of TABS when COMPLETED_MODE_KEY is true. Pending sits at position 1 here rather
     * than 0, so the same tab name maps to a different cache key in each mode.
     */
    private static Tab[] COMPLETED_TABS = {
            new Tab("Completed", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getCompleted(frag);
                }
            }),
            new Tab("Pending", new Loader() {
                @Override
                public void onTabLoad(SelectChallengesContentFragment frag) {
                    getPending(frag);
                }
            })
    };

    private ViewPager pager;
    private TabLayout tabLayout;
    private Button doneButton;
    private TextView statusText;

    private boolean showCompleted = false;

    /**
     * These lists only grow, through the row callbacks below; nothing here removes an entry, so
     * Done returns every pick made since the activity was created.
     */
    private ArrayList<Challenge> accepted = new ArrayList<>();
    private ArrayList<Bowler> challengedBowlers = new ArrayList<>();
    private ArrayList<Boolean> challengedBowlersHandicap = new ArrayList<>();

    private Tab[] tabs;
    /**
     * Indexed like tabs. The search page is not in this array; it sits just past it, at pager
     * position fragments.length.
     */
    SelectChallengesContentFragment[] fragments;
    /**
     * Created on the first search submit and reused for later queries, so at most one Search page
     * is ever added.
     */
    private SelectChallengesContentFragment searchFrag = null;
    private ViewPagerAdapter adapter;

    /**
     * Holds the last list reported for each pager position, with keys 0 to tabs.length-1 for tabs
     * and tabs.length for search. A present key means selecting that tab redraws from here instead
     * of fetching.
     */
    private HashMap<Integer, ArrayList<ChallengesAdapter.CustomListItem>> cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are made afresh below, so none is restored from a saved state: a restored page
        // would have no callback and would never get its list.
        super.onCreate(null);
        setContentView(R.layout.activity_select_challenges);
        setTitle("Select Challenges");
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_select_challenges_toolbar);
        setSupportActionBar(toolbar);
        pager = (ViewPager) findViewById(R.id.activity_select_challenges_view_pager);
        doneButton = (Button) findViewById(R.id.activity_select_challenges_done);
        tabLayout = (TabLayout) findViewById(R.id.activity_select_challenges_tab);
        statusText = (TextView) findViewById(R.id.activity_select_challenges_status_text);

        // Without the extra, the button keeps its layout text until the first accept or challenge
        // rewrites it.
        if (getIntent().hasExtra(BUTTON_TITLE_KEY)) {
            doneButton.setText(getIntent().getStringExtra(BUTTON_TITLE_KEY));
        }
        showCompleted = getIntent().getBooleanExtra(COMPLETED_MODE_KEY, false);
        // Order matters here. The fragments and tabs must exist before initPager adds them, and
        // the pager needs its adapter before setupWithViewPager builds tabs from that adapter's
        // titles.
        createFragments();
        initPager(pager);
        tabLayout.setupWithViewPager(pager);
        initTabLayout(tabLayout);

        // Sends the picks back with RESULT_OK. Each ArrayList is Serializable, so each list goes
        // in as a single extra.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(ACCEPTED_CHALLENGES_EXTRA, accepted);
                intent.putExtra(NEW_CHALLENGES_EXTRA, challengedBowlers);
                intent.putExtra(CHALLENGES_HANDICAP_EXTRA, challengedBowlersHandicap);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // In completed mode the search item is hidden and gets no listener, so no Search page can
        // be added there.
        if (showCompleted) {
            searchItem.setVisible(false);
        } else {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The first submit appends the Search page, rebuilds the tab strip from the
                    // adapter and switches the strip to scrollable mode for the extra tab.
                    if (searchFrag == null) {
                        searchFrag = SelectChallengesContentFragment.createInstance(SelectChallengesActivity.this);
                        adapter.addFrag(searchFrag, "Search");
                        adapter.notifyDataSetChanged();
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                        tabLayout.setTabsFromPagerAdapter(adapter);
                    }
                    // fragments.length is the Search page's position, one past the last tab.
                    pager.setCurrentItem(fragments.length, true);
                    search(query, searchFrag);
                    // This is set after the request is sent, so the status reads Loading... until
                    // a reply or failure replaces it.
                    onLoading();
                    searchView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Makes one page per tab and a fresh, empty cache. It reads showCompleted, so it must run
     * after that flag has been set from the intent.
     */
    private void createFragments() {
        tabs = showCompleted ? COMPLETED_TABS : TABS;
        fragments = new SelectChallengesContentFragment[tabs.length];
        cache = new HashMap<>();

        for (int i = 0; i < tabs.length; i++) {
            fragments[i] = SelectChallengesContentFragment.createInstance(this);
        }
    }

    /**
     * Tab selection drives loading. A cached page is redrawn from its cached list and its status
     * set from that list's size; an uncached tab shows Loading... and fetches. For example, after
     * Active has reported 12 bowlers, selecting it again hides the status line without a new
     * request. The Search tab never fetches here, since its query exists only in the search box.
     */
    private void initTabLayout(TabLayout tabLayout) {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                pager.setCurrentItem(pos, true);
                // Position tabs.length is the Search page.
                if (pos == tabs.length) {
                    if (cache.containsKey(pos)) {
                        onDoneLoading(cache.get(pos).size(), "search results");
                        searchFrag.addContent(cache.get(pos));
                    }
                } else {
                    if (cache.containsKey(pos)) {
                        onDoneLoading(cache.get(pos).size(), tabs[pager.getCurrentItem()].name.toLowerCase());
                        fragments[tab.getPosition()].addContent(cache.get(pos));
                    } else {
                        onLoading();
                        tabs[tab.getPosition()].load(fragments[tab.getPosition()]);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Adds the pages in tab order, so adapter positions match tab indices. It starts the first
     * tab's fetch here because the tab listener is attached only later, in initTabLayout.
     */
    private void initPager(ViewPager pager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < fragments.length; i++)
            adapter.addFrag(fragments[i], tabs[i].toString());

        tabs[0].load(fragments[0]);
        onLoading();

        // Keeps the tab strip in step with swipes. Selecting the tab runs onTabSelected, so
        // swiping to a page loads it the same way a tap does.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    // getTabAt returns null when the strip has no tab at that position. Calling
                    // select on null throws, and that is logged instead of crashing.
                    tabLayout.getTabAt(position).select();
                } catch (NullPointerException e) {
                    Log.e("Error", "Cannot select tab");
                }
            }
        });
        pager.setAdapter(adapter);
    }

    /**
     * DATA INTERFACE LOADERS
     */

    private static void getPending(final SelectChallengesContentFragment frag) {
        // A failed request leaves the page unchanged and shows the error in the status text.
        Callback<Challenge[]> c = new Callback<Challenge[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(Challenge[] challenge, Response response) {
                frag.addContent(challenge);
            }
        };
        BowlerServices services = new BowlerServices();
        // Uses the signed-in bowler's id from the session. Of the bowler lists, only Active below
        // is not tied to that id.
        services.getIncomingChallenges(RolltechApplication.getSessionManager().getBowlerId(), c);
    }

    /**
     * Each loader builds a new BowlerServices per call and sends both outcomes to the page it was
     * given. On success, addContent replaces that page's list.
     */
    private static void getActive(final SelectChallengesContentFragment frag) {
        Callback<Bowler[]> c = new Callback<Bowler[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(Bowler[] bowlers, Response response) {
                frag.addContent(bowlers);
            }
        };
        BowlerServices services = new BowlerServices();
        services.getActiveBowlers(0, MAX_CHALLENGES, c);
    }

    private static void getMatches(final SelectChallengesContentFragment frag) {
        Callback<Bowler[]> c = new Callback<Bowler[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(Bowler[] bowlers, Response response) {
                frag.addContent(bowlers);
            }
        };
        BowlerServices services = new BowlerServices();
        services.getPossibleChallengers(RolltechApplication.getSessionManager().getBowlerId(), 0, MAX_CHALLENGES, c);
    }

    private static void getFollowers(final SelectChallengesContentFragment frag) {
        Callback<Bowler[]> c = new Callback<Bowler[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(Bowler[] bowlers, Response response) {
                frag.addContent(bowlers);
            }
        };
        BowlerServices services = new BowlerServices();
        services.getFollowers(RolltechApplication.getSessionManager().getBowlerId(), 0, MAX_CHALLENGES, c);
    }

    private static void getCompleted(final SelectChallengesContentFragment frag) {
        Callback<ChallengeResult[]> c = new Callback<ChallengeResult[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(ChallengeResult[] challengeResults, Response response) {
                frag.addContent(challengeResults);
            }
        };
        BowlerServices services = new BowlerServices();
        services.getChallengeResults(RolltechApplication.getSessionManager().getBowlerId(), c);
    }

    private static void search(String query, final SelectChallengesContentFragment frag) {
        Callback<Bowler[]> c = new Callback<Bowler[]>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                onLoadFailed(frag, errorMessage);
            }

            @Override
            public void success(Bowler[] bowlers, Response response) {
                frag.addContent(bowlers);
            }
        };
        BowlerServices services = new BowlerServices();
        services.searchBowlersByName(query, c);
    }

    /**
     * Shows a failed load's message in place of "Loading..." while its page is the one shown. The
     * page stays out of the cache, so selecting its tab again loads it again.
     */
    private static void onLoadFailed(SelectChallengesContentFragment frag, String errorMessage) {
        // getActivity is null once the page has left its activity, so a late failure is dropped.
        // Comparing pageOf with the current item stops one tab's error from overwriting another
        // tab's status.
        SelectChallengesActivity activity = (SelectChallengesActivity) frag.getActivity();
        if (activity != null && activity.pageOf(frag) == activity.pager.getCurrentItem()) {
            activity.statusText.setVisibility(View.VISIBLE);
            activity.statusText.setText(errorMessage);
        }
    }

    /**
     * END DATA INTERFACE LOADERS
     */

    @Override
    public void onChallengeDecline(Challenge challenge) {
        // Only sends the rejection and toasts the outcome. It neither reloads the Pending page nor
        // removes the challenge from accepted if it was accepted earlier.
        Callback<Api.GenericResponse> c = new Callback<Api.GenericResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                Toast.makeText(SelectChallengesActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(Api.GenericResponse genericResponse, Response response) {
                Toast.makeText(SelectChallengesActivity.this, "The challenge has been rejected.", Toast.LENGTH_SHORT).show();
            }
        };
        BowlerServices services = new BowlerServices();
        services.rejectChallenge(RolltechApplication.getSessionManager().getBowlerId(), challenge.getChallengeId(), c);
    }

    @Override
    public void onChallengeAccept(Challenge challenge) {
        // The button shows the combined total. For example, 2 accepted plus 1 challenged bowler
        // gives DONE (3 CHALLENGES), or START WITH 3 CHALLENGES in completed mode.
        accepted.add(challenge);
        if (showCompleted) {
            doneButton.setText("START WITH " + (accepted.size() + challengedBowlers.size()) + " CHALLENGES");
        } else {
            doneButton.setText("DONE (" + (accepted.size() + challengedBowlers.size() + " CHALLENGES)"));
        }
    }

    @Override
    public void onBowlerChallenge(Bowler bowler, boolean handicap) {
        // Adding to both lists together keeps them parallel, so a bowler's handicap flag sits at
        // the same index. This path always uses the DONE label, even in completed mode.
        challengedBowlers.add(bowler);
        challengedBowlersHandicap.add(handicap);
        doneButton.setText("DONE (" + (accepted.size() + challengedBowlers.size()) + " CHALLENGES)");
    }

    @Override
    public void onProfileSelect(int userId) {
        Intent intent = new Intent(this, BowlerActivity.class);
        // The profile id is sent under the literal key BOWLER_ID_KEY, and BowlerActivity has to
        // read it under that same name.
        intent.putExtra("BOWLER_ID_KEY", userId);
        startActivity(intent);
    }

    @Override
    public void onResultSelect(ChallengeResult result, Bowler bowler) {
        Intent intent = new Intent(this, ChallengeCardActivity.class);
        intent.putExtra("CHALLENGE_RESULT_KEY", result);
        intent.putExtra("BOWLER_KEY", bowler);
        startActivity(intent);
    }

    /**
     * Content changes are cached under the page whose list changed, which need not be the page
     * currently shown; only the shown page's status is updated. A copy is stored so later changes
     * to the adapter list do not alter the cache.
     */
    @Override
    public void onContentChanged(ArrayList<ChallengesAdapter.CustomListItem> items) {
        // Pages are matched by reference against each page's adapter list. A list that belongs to
        // no tab page falls through to tabs.length, the Search key. With four tabs, a list from
        // fragments[2] is cached under 2 and one from searchFrag under 4.
        int page = tabs.length;
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i].getContent() == items) {
                page = i;
            }
        }
        cache.put(page, new ArrayList<>(items));
        if (page == pager.getCurrentItem()) {
            onDoneLoading(items.size(), page >= tabs.length ?
                    "search results" : tabs[page].name.toLowerCase());
        }
    }

    /**
     * The pager position of a page: its tab's index, or tabs.length for the search page.
     */
    private int pageOf(SelectChallengesContentFragment frag) {
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == frag) {
                return i;
            }
        }
        return tabs.length;
    }

    @Override
    public boolean canAddMoreChallenges() {
        // The limit counts accepted challenges and challenged bowlers together. With 30 and 20 the
        // sum is 50, so any further add is refused with a toast.
        if (accepted.size() + challengedBowlers.size() >= MAX_CHALLENGES) {
            Toast.makeText(this, "You've reached your " + MAX_CHALLENGES + " challenge per game limit. Good luck!",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void onLoading() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Loading...");
    }

    private void onDoneLoading(int count, String type) {
        // A count of zero or less shows the empty message built from type, such as "You have no
        // followers available"; any positive count hides the line.
        if (count <= 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("You have no " + type + " available");
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Pages are keyed by title in a LinkedHashMap, so insertion order sets each position. Adding a
     * title that is already present replaces that page in place, and the count does not grow.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private final LinkedHashMap<String, Fragment> pages = new LinkedHashMap<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Copies the values to an array on every call to resolve a position. A position at or
            // past getCount throws ArrayIndexOutOfBoundsException.
            return  pages.values().toArray(new Fragment[pages.size()])[position];
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        public void addFrag(Fragment fragment, String title) {
            pages.put(title, fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.keySet().toArray(new String[pages.size()])[position];
        }
    }


}
