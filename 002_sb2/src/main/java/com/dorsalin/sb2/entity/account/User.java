package com.dorsalin.sb2.entity.account;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An account. It is also written into the container reports, so the password and the roles stay out
 * of JSON.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
public class User extends GeneratedIdEntity {

    /**
     * A disabled account with no roles; the password is already encoded.
     */
    public static User create(String login, String encodedPassword) {
        User user = new User();
        user.setLogin(login);
        user.setPassword(encodedPassword);
        return user;
    }

    @Column(unique = true)
    private String login;

    @JsonIgnore
    private String password;

    private boolean enabled;

    private String fullName;

    private String persNumber;

    private String position;

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "user_role", joinColumns = @JoinColumn(name = "userId"),
            inverseJoinColumns = @JoinColumn(name = "roleId"))
    private Set<Role> roles = new HashSet<>();
}
