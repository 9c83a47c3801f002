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

-- Motion times of the transports in seconds, used until motion statistics exist: moves from start to target
-- position (load: with a container), takes (delay: the runoff in seconds before lifting) and puts.
insert into content_block(code, type, title, body)
select 'js.baseMotionTime', 2, 'Motion times', 'function getAOMotionTime(start, target, load) { return 2 + Math.abs(target - start) }
function getAOTakeTime(start, delay) { return 4 + delay }
function getAOPutTime(start) { return 4 }
function getTransferMotionTime(start, target, load) { return 6 }
function getTransferTakeTime(start, delay) { return 2 + delay }
function getTransferPutTime(start) { return 2 }'
where not exists (select 1 from content_block where code = 'js.baseMotionTime');
