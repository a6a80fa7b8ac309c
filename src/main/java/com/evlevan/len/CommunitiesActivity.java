/*
 * Lists communities from Firestore and lets the signed-in user join or leave them. On each resume
 * it first reads the user's community_members rows into joinedIds. It then loads up to 50
 * communities, either ordered by member_count descending or matched by a name_lower prefix taken
 * from the search box. parseCommunity sets each row's joined flag from joinedIds, so memberships
 * have to be loaded before the list for the buttons to show the right state. Joining or leaving
 * writes or deletes one member document, then updates the cached row and redraws only that item.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CommunitiesActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;
    private RecyclerView rv;
    private TextView tvEmpty;
    private EditText etSearch;
    private CommunityAdapter adapter;
    /**
     * Backing list for the adapter. Each successful load clears and refills this same object in
     * place, so the adapter always reads it directly.
     */
    private final List<CommunityModel> communities = new ArrayList<>();

    /**
     * Read once in onCreate. A null value makes loadMyMemberships skip the membership query and
     * makes toggleJoin do nothing.
     */
    private String myId;
    // Bu kullanıcının üye olduğu topluluk id'leri
    private final Set<String> joinedIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communities);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);
        myId = session.getUserId();

        rv = findViewById(R.id.rvCommunities);
        tvEmpty = findViewById(R.id.tvEmpty);
        etSearch = findViewById(R.id.etSearchCommunity);

        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommunityAdapter();
        rv.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnCreateCommunity).setOnClickListener(v ->
                startActivity(new Intent(this, CreateCommunityActivity.class)));

        // Each keystroke starts a new query. loadCommunities drops any reply whose query no longer
        // matches the box, so only the latest text fills the list.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                loadCommunities(s.toString().trim());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        FontHelper.applyFont(findViewById(android.R.id.content));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Memberships are reloaded on every resume, so a community joined or created on another
        // screen shows as joined on return.
        loadMyMemberships();
    }

    /** Önce kullanıcının üyelik listesini çeker, sonra toplulukları yükler. */
    private void loadMyMemberships() {
        // With no user there are no memberships to fetch, so the list loads with an empty
        // joinedIds and without the search text, and shows only while the box is empty.
        if (myId == null) { loadCommunities(""); return; }
        // On failure the unfiltered list is requested, and joinedIds keeps whatever it held from
        // an earlier load.
        db.collection("community_members")
                .whereEqualTo("user_id", myId)
                .get()
                .addOnSuccessListener(snap -> {
                    // Cleared before refilling, so communities left since the last load stop
                    // counting as joined.
                    joinedIds.clear();
                    for (DocumentSnapshot doc : snap) {
                        String cid = doc.getString("community_id");
                        if (cid != null) joinedIds.add(cid);
                    }
                    // Reuses the current search text, so a resume keeps the user's filter instead
                    // of resetting to the popular list.
                    loadCommunities(etSearch.getText().toString().trim());
                })
                .addOnFailureListener(e -> loadCommunities(""));
    }

    private void loadCommunities(String query) {
        Query q;
        if (query.isEmpty()) {
            // En popüler topluluklar (üye sayısına göre)
            q = db.collection("communities")
                    .orderBy("member_count", Query.Direction.DESCENDING)
                    .limit(50);
        } else {
            // Prefix araması — name_lower alanı üzerinden
            String lower = query.toLowerCase(Locale.ROOT);
            // For the search "Art" the range runs from "art" to "art" followed by a very high code
            // point. Names such as "art" and "artists" fall inside it and "arz" does not. This
            // depends on name_lower being stored with the same Locale.ROOT lowercasing that
            // CreateCommunityActivity uses.
            q = db.collection("communities")
                    .orderBy("name_lower")
                    .startAt(lower)
                    .endAt(lower + "\uf8ff")
                    .limit(50);
        }

        q.get().addOnSuccessListener(snap -> {
            // A reply for a search that is no longer in the box is dropped.
            if (!query.equals(etSearch.getText().toString().trim())) return;
            // The list is rebuilt from scratch, so communities missing from the new result
            // disappear.
            communities.clear();
            for (DocumentSnapshot doc : snap) {
                communities.add(parseCommunity(doc));
            }
            adapter.notifyDataSetChanged();
            tvEmpty.setVisibility(communities.isEmpty() ? View.VISIBLE : View.GONE);
        }).addOnFailureListener(e ->
                Toast.makeText(this, "Topluluklar yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private CommunityModel parseCommunity(DocumentSnapshot doc) {
        CommunityModel c = new CommunityModel();
        c.setId(doc.getId());
        c.setName(doc.getString("name"));
        c.setDescription(doc.getString("description"));
        c.setRules(doc.getString("rules"));
        c.setIconUrl(doc.getString("icon_url"));
        // Missing counts become 0. Stored longs are narrowed to int.
        Long mc = doc.getLong("member_count");
        c.setMemberCount(mc != null ? mc.intValue() : 0);
        Long pc = doc.getLong("post_count");
        c.setPostCount(pc != null ? pc.intValue() : 0);
        c.setCreatedBy(doc.getString("created_by"));
        Object mods = doc.get("moderators");
        // Set only when the stored field is a list. Otherwise the model keeps its default.
        if (mods instanceof List) c.setModerators((List<String>) mods);
        // The joined flag reflects joinedIds at parse time. If memberships have not loaded yet,
        // every row shows as not joined.
        c.setJoined(joinedIds.contains(doc.getId()));
        return c;
    }

    /** Üye ol / üyelikten çık. */
    private void toggleJoin(CommunityModel c, int position) {
        if (myId == null) return;
        // The membership id has the form "<communityId>_<userId>", for example "c1_u9". A user
        // therefore has at most one row per community, and repeated joins overwrite the same
        // document.
        String memberId = c.getId() + "_" + myId;

        if (c.isJoined()) {
            db.collection("community_members").document(memberId).delete()
                    .addOnSuccessListener(v -> {
                        // Skips the update if the row has already flipped. A double tap that sends
                        // two deletes therefore lowers the shown count only once. The count is
                        // changed only in the cached model here.
                        if (!c.isJoined()) return;
                        joinedIds.remove(c.getId());
                        c.setJoined(false);
                        // Clamped so a stale count of 0 cannot show as -1.
                        c.setMemberCount(Math.max(0, c.getMemberCount() - 1));
                        adapter.notifyItemChanged(position);
                    });
        } else {
            Map<String, Object> m = new HashMap<>();
            m.put("community_id", c.getId());
            m.put("user_id", myId);
            m.put("joined_at", FieldValue.serverTimestamp());
            m.put("community_karma", 0);

            db.collection("community_members").document(memberId).set(m, SetOptions.merge())
                    .addOnSuccessListener(v -> {
                        // Same guard for joining: a second successful write does not add a second
                        // member to the shown count.
                        if (c.isJoined()) return;
                        joinedIds.add(c.getId());
                        c.setJoined(true);
                        c.setMemberCount(c.getMemberCount() + 1);
                        adapter.notifyItemChanged(position);
                    });
        }
    }

    // ── Adapter ──────────────────────────────────────────────────────────
    private class CommunityAdapter extends RecyclerView.Adapter<CommunityViewHolder> {

        @Override
        public CommunityViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_community, parent, false);
            FontHelper.applyFont(v);
            return new CommunityViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CommunityViewHolder h, int position) {
            CommunityModel c = communities.get(position);

            h.tvName.setText(c.getName());
            h.tvDesc.setText(c.getDescription());

            // Avatar: ikon URL'i varsa göster, yoksa boş bırak
            if (c.getIconUrl() != null && !c.getIconUrl().isEmpty()) {
                ImageLoader.load(c.getIconUrl(), h.imgIcon);
            } else {
                h.imgIcon.setImageDrawable(null);
            }

            h.tvStats.setText(c.getMemberCount() + " üye · " + c.getPostCount() + " gönderi");

            // Text, background and text color all switch on the same joined flag and change
            // together when the row is rebound after a toggle.
            h.btnJoin.setText(c.isJoined() ? "Ayrıl" : "Katıl");
            h.btnJoin.setBackgroundResource(
                    c.isJoined() ? R.drawable.pill_muted : R.drawable.bg_btn_blue);
            h.btnJoin.setTextColor(c.isJoined() ? Color.parseColor("#9A9AB0") : Color.WHITE);

            h.btnJoin.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind time, because
                // rows may have moved since. NO_POSITION means the holder is no longer attached to
                // adapter data, so the click is ignored.
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) toggleJoin(c, pos);
            });

            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(CommunitiesActivity.this, CommunityDetailActivity.class);
                // The detail screen receives only the community id, under the key "community_id".
                i.putExtra("community_id", c.getId());
                startActivity(i);
            });
        }

        @Override public int getItemCount() { return communities.size(); }
    }

    private static class CommunityViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        /**
         * The join control is looked up as a TextView; its click handler and styling are set in
         * onBindViewHolder.
         */
        TextView tvName, tvDesc, tvStats, btnJoin;
        CommunityViewHolder(View v) {
            super(v);
            imgIcon = v.findViewById(R.id.imgCommunityIcon);
            tvName  = v.findViewById(R.id.tvCommunityName);
            tvDesc  = v.findViewById(R.id.tvCommunityDesc);
            tvStats = v.findViewById(R.id.tvCommunityStats);
            btnJoin = v.findViewById(R.id.btnJoin);
        }
    }
}
