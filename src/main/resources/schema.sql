create table if not exists something (id integer primary key, name varchar(100));
create table if not exists baz (numbers integer array);
