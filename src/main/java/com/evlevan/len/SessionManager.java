package com.evlevan.len;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SessionManager {
    private static final String PREF_NAME = "MindFeedSession";
    private SharedPreferences prefs;
    
    // In-memory cache for fast interaction (loaded once from preferences)
    private static final Set<String> likedCache = new HashSet<>();
    private static final Set<String> downvotedCache = new HashSet<>();
    private static final Set<String> commentLikedCache = new HashSet<>();
    private static boolean isCacheInitialized = false;

    public SessionManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        initCache();
    }

    private void initCache() {
        if (isCacheInitialized) return;
        
        synchronized (likedCache) {
            if (isCacheInitialized) return;
            
            Map<String, ?> all = prefs.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getValue() instanceof Boolean && (Boolean) entry.getValue()) {
                    String key = entry.getKey();
                    if (key.startsWith("liked_")) {
                        likedCache.add(key.substring(6));
                    } else if (key.startsWith("downvoted_")) {
                        downvotedCache.add(key.substring(10));
                    } else if (key.startsWith("cliked_")) {
                        commentLikedCache.add(key.substring(7));
                    }
                }
            }
            isCacheInitialized = true;
        }
    }

    public void saveSession(String userId, String username, String avatarUrl) {
        prefs.edit()
                .putString("user_id", userId)
                .putString("username", username)
                .putString("avatar_url", avatarUrl)
                .apply();
    }

    public boolean isLoggedIn() {
        return getUserId() != null;
    }

    public void updateUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    public void logout() {
        prefs.edit().clear().apply();
        synchronized (likedCache) {
            likedCache.clear();
            downvotedCache.clear();
            commentLikedCache.clear();
            isCacheInitialized = false;
        }
    }

    // Post Likes
    public boolean isLiked(String postId) {
        return likedCache.contains(postId);
    }

    public void setLiked(String postId) {
        likedCache.add(postId);
        downvotedCache.remove(postId);
        prefs.edit().putBoolean("liked_" + postId, true).remove("downvoted_" + postId).apply();
    }

    public void removeLike(String postId) {
        likedCache.remove(postId);
        prefs.edit().remove("liked_" + postId).apply();
    }

    // Comment Likes
    public boolean isCommentLiked(String commentId) {
        return commentLikedCache.contains(commentId);
    }

    public void setCommentLiked(String commentId, boolean liked) {
        if (liked) {
            commentLikedCache.add(commentId);
            prefs.edit().putBoolean("cliked_" + commentId, true).apply();
        } else {
            commentLikedCache.remove(commentId);
            prefs.edit().remove("cliked_" + commentId).apply();
        }
    }

    // Post Downvotes
    public boolean isDownvoted(String postId) {
        return downvotedCache.contains(postId);
    }

    public void setDownvoted(String postId) {
        downvotedCache.add(postId);
        likedCache.remove(postId);
        prefs.edit().putBoolean("downvoted_" + postId, true).remove("liked_" + postId).apply();
    }

    public void removeDownvote(String postId) {
        downvotedCache.remove(postId);
        prefs.edit().remove("downvoted_" + postId).apply();
    }

    public String getAppThemeColor() {
        return prefs.getString("app_theme_color", "#FFFFFF");
    }

    public void saveAppThemeColor(String color) {
        prefs.edit().putString("app_theme_color", color).apply();
    }

    public String getGlobalBackgroundColor() {
        return prefs.getString("global_bg_color", "#000000");
    }

    public void saveGlobalBackgroundColor(String color) {
        prefs.edit().putString("global_bg_color", color).apply();
    }

    public String getGlobalTextColor() {
        return prefs.getString("global_text_color", "#FFFFFF");
    }

    public void saveGlobalTextColor(String color) {
        prefs.edit().putString("global_text_color", color).apply();
    }

    public String getSelectedFontPath() {
        return prefs.getString("selected_font_path", null);
    }

    public void saveSelectedFontPath(String path) {
        prefs.edit().putString("selected_font_path", path).apply();
    }

    public String getAvatar() {
        return prefs.getString("avatar_url", null);
    }

    public void saveAvatar(String url) {
        prefs.edit().putString("avatar_url", url).apply();
    }

    public String getChatTheme() {
        return prefs.getString("chat_theme", "Default");
    }

    public void saveChatTheme(String theme) {
        prefs.edit().putString("chat_theme", theme).apply();
    }

    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getNameColor() {
        return prefs.getString("name_color", "#FFFFFF");
    }

    public void saveNameColor(String color) {
        prefs.edit().putString("name_color", color).apply();
    }

    public String getRole() {
        return prefs.getString("role", "user");
    }

    public void saveRole(String role) {
        prefs.edit().putString("role", role).apply();
    }

    public void clearSession() {
        prefs.edit()
                .remove("user_id")
                .remove("username")
                .remove("avatar_url")
                .remove("role")
                .apply();
    }
}
