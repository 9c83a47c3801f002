-- Seed rows, run at every start after Hibernate has made the tables; each insert skips rows that exist.
insert into role(name) select 'admin' where not exists (select 1 from role where name = 'admin');
insert into role(name) select 'operator' where not exists (select 1 from role where name = 'operator');
insert into role(name) select 'tech' where not exists (select 1 from role where name = 'tech');

-- The first administrator: login admin, password admin (change it on the users page).
insert into users(login, password, enabled, fullName)
select 'admin', '$2a$10$IBQaIW6snQ0HOvFujRmd0e8wNlCyVer4xDWRw3MliQgeAB9TEfNTq', true, 'Administrator'
where not exists (select 1 from users where login = 'admin');
insert into user_role(userId, roleId)
select u.id, r.id from users u, role r where u.login = 'admin' and r.name = 'admin'
and not exists (select 1 from user_role ur where ur.userId = u.id and ur.roleId = r.id);
