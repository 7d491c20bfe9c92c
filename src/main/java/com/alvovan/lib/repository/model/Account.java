package com.alvovan.lib.repository.model;

/**
 * Plain data holder. Every field starts as an empty string or zero rather than null, so getters
 * return a value before any setter runs. Setters store whatever they receive, including null.
 */
public class Account 
{
	protected String username = "";

    protected String picture = "";

    protected String last_name = "";

    protected String bio = "";

    protected String cover_photo = "";

    protected Integer rank = 0;

    protected Integer plays_count = 0;

    /**
     * old_token, token and new_token are three separate values; nothing in this class keeps them
     * in step.
     */
    protected String old_token = "";

    protected String first_name = "";

    /**
     * Defaults to 0, so a zero id cannot be told apart from one that was never set.
     */
    protected Integer user_pk = 0;

    protected String token = "";

    /**
     * Defaults to 0L, so a zero id cannot be told apart from one that was never set.
     */
    protected Long facebook_id = 0L;

    protected String new_token = "";

    /**
     * 
     * @return
     *     The picture
     */
    public String getPicture() {
    return picture;
    }

    /**
     * 
     * @return
     *     The username
     */
    public String getUserName() {
    return username;
    }

    /**
     * 
     * @return
     *     The last_name
     */
    public String getLast_name() {
    return last_name;
    }

    /**
     * 
     * @return
     *     The bio
     */
    public String getBio() {
    return bio;
    }

    /**
     * 
     * @return
     *     The cover_photo
     */
    public String getCover_photo() {
    return cover_photo;
    }

    /**
     * 
     * @return
     *     The rank
     */
    public Integer getRank() {
    return rank;
    }

    /**
     * 
     * @return
     *     The plays_count
     */
    public Integer getPlays_count() {
    return plays_count;
    }

    /**
     * 
     * @return
     *     The old_token
     */
    public String getOld_token() {
    return old_token;
    }

    /**
     * 
     * @return
     *     The first_name
     */
    public String getFirst_name() {
    return first_name;
    }

    /**
     * 
     * @return
     *     The user_pk
     */
    public Integer getUser_pk() {
    return user_pk;
    }

    /**
     * 
     * @return
     *     The token
     */
    public String getToken() {
    return token;
    }

    /**
     * 
     * @return
     *     The facebook_id
     */
    public Long getFacebook_id() {
    return facebook_id;
    }

    /**
     * 
     * @return
     *     The new_token
     */
    public String getNew_token() {
    return new_token;
    }

    /**
     * 
     * @param username
     *     The username
     */
    public void setUsername(String username) {
    this.username = username;
    }

    /**
     * 
     * @param picture
     *     The picture
     */
    public void setPicture(String picture) {
    this.picture = picture;
    }

    /**
     * 
     * @param last_name
     *     The last_name
     */
    public void setLast_name(String last_name) {
    this.last_name = last_name;
    }

    /**
     * 
     * @param bio
     *     The bio
     */
    public void setBio(String bio) {
    this.bio = bio;
    }

    /**
     * 
     * @param cover_photo
     *     The cover_photo
     */
    public void setCover_photo(String cover_photo) {
    this.cover_photo = cover_photo;
    }

    /**
     * 
     * @param rank
     *     The rank
     */
    public void setRank(Integer rank) {
    this.rank = rank;
    }

    /**
     * 
     * @param plays_count
     *     The plays_count
     */
    public void setPlays_count(Integer plays_count) {
    this.plays_count = plays_count;
    }

    /**
     * 
     * @param old_token
     *     The old_token
     */
    public void setOld_token(String old_token) {
    this.old_token = old_token;
    }

    /**
     * 
     * @param first_name
     *     The first_name
     */
    public void setFirst_name(String first_name) {
    this.first_name = first_name;
    }

    /**
     * 
     * @param user_pk
     *     The user_pk
     */
    public void setUser_pk(Integer user_pk) {
    this.user_pk = user_pk;
    }

    /**
     * 
     * @param token
     *     The token
     */
    public void setToken(String token) {
    this.token = token;
    }

    /**
     * 
     * @param facebook_id
     *     The facebook_id
     */
    public void setFacebook_id(Long facebook_id) {
    this.facebook_id = facebook_id;
    }

    /**
     * 
     * @param new_token
     *     The new_token
     */
    public void setNew_token(String new_token) {
    this.new_token = new_token;
    }
}
