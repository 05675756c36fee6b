package dk.garsavio.akt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import dk.garsavio.App;
import dk.garsavio.Log;
import dk.garsavio.db.Todos;
import dk.garsavio.diverse.ListingCursorAdapter;
import dk.garsavio.model.Icon;
import dk.garsavio.model.Todo;

import syvetec.Garsavio.R;

public class OpgavelisteFrag extends BasisFragment implements AdapterView.OnItemClickListener {
    private ListingCursorAdapter adapter;
    private Cursor cursor;
    private String[] KOLONNER;
    private EditText filter;
    protected Todo todo = null;
    protected RuntimeExceptionDao<Todo, Integer> todoDao = null;

    {
        // These columns serve both as the query projection and as the adapter's source columns.
        // The first three line up with the view ids in onCreateView.
        KOLONNER = new String[] {"_id", "title", Todos.secondary_text.col(), Todos.changetime.col(), "isclosed"};
    }

    

    /**
     * Android-callback for at oprette viewet
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.opgaveliste_frag, inflater, container);

        todoDao = getServerDbHelper().getTodoRtDao();
        
        cursor = udførSøgning("");
        filter=(EditText)findViewById(R.id.filter);
        // The search box is shown only when the unfiltered list has 10 or more rows.
        if (cursor.getCount()<10) filter.setVisibility(View.GONE);

        final int[] to = new int[] {0,R.id.TvTodoTitle, R.id.TvTodoSecondary_text };
        final int isclosedIndeks=cursor.getColumnIndex(Todos.isclosed.col());
        adapter = new ListingCursorAdapter(getActivity(), R.layout.opgaveliste_celle, cursor, KOLONNER, to, cursor.getColumnIndex(Todos.title.col())) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.LlIkoner);
                ll.removeAllViews();
                todo = todoDao.queryForId(cursor.getInt(0));
                opdaterIkoner(todo, ll);
                TextView tv=(TextView) view.findViewById(R.id.TvTodoTitle);
                // Strikes the title through depending on the row's isclosed value.
                overstregHvisLukket(tv, cursor.getString(isclosedIndeks));
            }
        };
        ListView listView = (ListView) findViewById(R.id.listView);
        // Assign adapter to ListView
        listView.setAdapter(adapter);
        listView.setEmptyView(aq.id(R.id.tom).getView());
        listView.setOnItemClickListener(this);
        filter.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s.toString());
            }
        });

        filter.setText("");
        // From here on, every filter request rebuilds the cursor with udførSøgning, using the
        // typed text.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                return udførSøgning(constraint.toString());
            }
        });

        return rod;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Re-runs the search with the current text so the list reflects edits made on other
            // screens. The guard covers resumes that happen before onCreateView has built the
            // adapter.
            adapter.getFilter().filter(filter.getText().toString());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.getCursor().close();
    }

    public Cursor udførSøgning(String inputText) throws SQLException {

        String where = "isdeleted='0'";
        // Needs arguments to be set, as OpgavelisteAkt does for every tab through tilføj.
        String w = getArguments().getString("where");
        if (w != null) {
            where += " AND " + w;
        }
        if (getActivity().getCallingActivity() != null) {
            where = where + " AND isclosed='0'";
        }
        
        String[] søgeArgs = null;
        // An empty text adds no search condition. For example, "12" becomes the pattern "%12%",
        // bound to all four placeholders.
        if (inputText.length() > 0) {
            where = where + " AND (_id like ? OR " + Todos.number + " like ? OR " + Todos.secondary_text + " like ? OR " + Todos.title + " like ?)";
            String mønster = "%" + inputText + "%";
            søgeArgs = new String[] { mønster, mønster, mønster, mønster };
        }
        Log.d(this + " where=" + where);
        return App.db.query("todos", KOLONNER, where, søgeArgs, null, null, "isclosed ASC, title COLLATE NOCASE ASC", null);
    }
    
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        final int todoId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        FragmentActivity akt = getActivity();
        if (akt.getCallingActivity() != null) {
            Cursor c = App.db.rawQuery("SELECT * FROM todos WHERE todos._id = '" + todoId + "'", null);
            if (!c.moveToFirst()) {
                c.close();
                getActivity().finish();
            } else {
                akt.setResult(Activity.RESULT_OK, new Intent().putExtra("_id", todoId).putExtra(Todos.workareaid.col(), data(c, Todos.workareaid.col())).putExtra(Todos.title.col(), cursor.getString(cursor.getColumnIndexOrThrow(Todos.title.col()))));
                c.close();
                akt.finish();
            }
        } else {
            startActivity(new Intent(getActivity(), OpgaveAkt.class).putExtra("_id", todoId));
            
        }
    }
    
    protected void opdaterIkoner(Todo todo, LinearLayout ll) {
        if (todo == null || todo.getIconsIds() == null || todo.getIconsIds().isEmpty()) {
            ImageView im = new ImageView(getActivity());
            im.setImageResource(R.drawable.todo);
            im.setBackgroundColor(Color.parseColor("#c0c0c0"));
            ll.addView(im);
        } else {
            //Viser ikonerne//
            try {
                for (int i = 0; i < todo.getIcons().size(); i++) {
                    final Icon icon = todo.getIcons().get(i);
                    final ImageView im = new ImageView(getActivity());
                    // An undecodable byte array yields null, and the ImageView is then added
                    // without an image.
                    final Bitmap ikon = BitmapFactory.decodeByteArray(icon.getImageBytes(), 0, icon.getImageBytes().length);
                    if (ikon != null)
                        im.setImageBitmap(ikon);
                    ll.addView(im);

                    // Ikonerne stables med margin under alle undtagen det sidste
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(40, 40);
                    int dp=0;
                    if (i != todo.getIcons().size() - 1) {
                        dp=(int) this.getResources().getDimension(R.dimen.activity_horizontal_margin);
                    }
                    params.setMargins(0, 0, 0, dp);
                    im.setLayoutParams(params);
                }
            } catch (Exception ex) {
                Log.d(todo.getTitle() + " icons are not available ");
                Log.rapporterFejl(ex);
            }
        }
    }


}
