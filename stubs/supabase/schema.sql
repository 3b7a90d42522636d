-- A stand-in for the Supabase project the app talks to: its database. The app's client
-- (RemoteRepository.kt) reads the views of schema api as tables and calls the functions of
-- schema api as RPCs; gateway.py only passes requests through. Data lives in schema app.
-- Every read is scoped to the caller's family, as row-level security would: gateway.py starts
-- each request's transaction with app.enter(access token), which sets app.uid for the views.
-- Errors carry the code the app matches on as their message, e.g. INSUFFICIENT_POINTS.

create extension pgcrypto;
create schema app;
create schema api;

-- Auth (the GoTrue side)

create table app.users (
  id uuid primary key default gen_random_uuid(),
  email text not null unique,
  pw text not null,  -- crypt() hash
  confirmed_at timestamptz,  -- null until the emailed code is verified
  created_at timestamptz not null default now()
);
create table app.codes (  -- the current signup code per address
  email text primary key,
  code text not null,
  expires_at timestamptz not null
);
create table app.sessions (
  access_token text primary key,
  refresh_token text unique,  -- null once used: refresh tokens are single-use
  user_id uuid not null references app.users,
  expires_at timestamptz not null
);
-- The "emails": gateway.py copies new rows to the outbox file and serves them at /stub/outbox.
create table app.outbox (
  id bigserial primary key,
  at timestamptz not null default clock_timestamp(),
  email text not null,
  kind text not null,  -- signup_code | invite
  code text not null,
  link text,
  written boolean not null default false
);

create function app.iso(t timestamptz) returns text language sql stable as
$$ select to_char(t at time zone 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS.US"Z"') $$;

-- supabase-kt's UserInfo needs id and aud; times in ISO form for its Instant fields.
create function app.user_json(u app.users) returns json language sql stable as $$
  select json_build_object('id', u.id, 'aud', 'authenticated', 'role', 'authenticated',
    'email', u.email, 'email_confirmed_at', app.iso(u.confirmed_at), 'created_at', app.iso(u.created_at),
    'app_metadata', json_build_object('provider', 'email', 'providers', json_build_array('email')),
    'user_metadata', '{}'::json)
$$;

-- Tokens are opaque: supabase-kt 3.1.4 never decodes them for what the app uses. Its UserSession
-- computes expiresAt from expires_in; expires_at is sent as GoTrue does (epoch seconds).
create function app.new_session(uid uuid, ttl int) returns json language plpgsql as $$
declare s app.sessions;
begin
  insert into app.sessions values (encode(gen_random_bytes(24), 'hex'),
    encode(gen_random_bytes(24), 'hex'), uid, now() + make_interval(secs => ttl)) returning * into s;
  return json_build_object('access_token', s.access_token, 'token_type', 'bearer',
    'expires_in', ttl, 'expires_at', extract(epoch from s.expires_at)::bigint,
    'refresh_token', s.refresh_token,
    'user', (select app.user_json(u) from app.users u where u.id = uid));
end $$;

create function app.send_code(e text) returns void language sql as $$
  with c as (
    insert into app.codes values (e, lpad(floor(random() * 1000000)::int::text, 6, '0'),
      now() + interval '1 hour')
    on conflict (email) do update set code = excluded.code, expires_at = excluded.expires_at
    returning code)
  insert into app.outbox (email, kind, code) select e, 'signup_code', code from c
$$;

-- Email confirmation is on: sign-up returns the user without a session and emails a code.
create function app.signup(p_email text, p_password text) returns json language plpgsql as $$
declare u app.users; e text := lower(trim(p_email));
begin
  if length(coalesce(p_password, '')) < 6 then
    raise exception 'weak_password' using detail = 'Password should be at least 6 characters.';
  end if;
  -- An unconfirmed address may sign up again (new password, new code), as with GoTrue.
  insert into app.users (email, pw) values (e, crypt(p_password, gen_salt('bf')))
    on conflict (email) do update set pw = excluded.pw where app.users.confirmed_at is null
    returning * into u;
  if u.id is null then
    raise exception 'user_already_exists' using detail = 'User already registered';
  end if;
  perform app.send_code(e);
  return app.user_json(u);
end $$;

create function app.verify(p_email text, p_token text, ttl int) returns json language plpgsql as $$
declare e text := lower(trim(p_email)); uid uuid;
begin
  delete from app.codes where email = e and code = trim(p_token) and expires_at > now();
  if not found then
    -- A code that was right but is too old is told apart from a wrong one.
    if exists (select 1 from app.codes where email = e and code = trim(p_token)) then
      raise exception 'otp_expired' using detail = 'Token has expired or is invalid';
    end if;
    raise exception 'otp_invalid' using detail = 'Invalid OTP code';
  end if;
  update app.users set confirmed_at = coalesce(confirmed_at, now()) where email = e
    returning id into uid;
  return app.new_session(uid, ttl);
end $$;

create function app.resend(p_email text) returns void language sql as $$
  select app.send_code(email) from app.users where email = lower(trim(p_email)) and confirmed_at is null
$$;

create function app.login(p_email text, p_password text, ttl int) returns json language plpgsql as $$
declare u app.users;
begin
  select * into u from app.users where email = lower(trim(p_email));
  if u.id is null or u.pw is distinct from crypt(p_password, u.pw) then
    raise exception 'invalid_credentials' using detail = 'Invalid login credentials';
  end if;
  if u.confirmed_at is null then
    raise exception 'email_not_confirmed' using detail = 'Email not confirmed';
  end if;
  return app.new_session(u.id, ttl);
end $$;

-- The old access token stays valid until it expires, like a JWT, so requests already in flight
-- when the client refreshes still succeed.
create function app.refresh(p_refresh text, ttl int) returns json language plpgsql as $$
declare uid uuid;
begin
  update app.sessions set refresh_token = null where refresh_token = p_refresh
    returning user_id into uid;
  if uid is null then
    raise exception 'refresh_token_not_found' using detail = 'Invalid Refresh Token: Refresh Token Not Found';
  end if;
  return app.new_session(uid, ttl);
end $$;

-- Family data

create table app.families (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  created_at timestamptz not null default now()
);
create table app.members (
  id uuid primary key default gen_random_uuid(),
  family_id uuid not null references app.families,
  auth_user_id uuid unique references app.users,
  display_name text not null,
  notif_prefs jsonb,
  created_at timestamptz not null default now()
);
-- The token is both the link's ?token= and the code people type, so it is short.
create table app.invites (
  token text primary key,
  family_id uuid not null references app.families,
  email text not null,
  expires_at timestamptz not null default now() + interval '7 days',
  used_at timestamptz
);
create table app.device_tokens (
  token text primary key,
  member_id uuid not null references app.members,
  updated_at timestamptz not null default now()
);
create table app.task_categories (
  id uuid primary key default gen_random_uuid(),
  family_id uuid not null references app.families,
  name text not null,
  created_at timestamptz not null default now()
);
create table app.task_templates (
  id uuid primary key default gen_random_uuid(),
  family_id uuid not null references app.families,
  creator_id uuid not null references app.members,
  kind text not null,  -- self | market | pool
  title text not null,
  points int,
  recurrence jsonb not null,  -- {freq, interval, weekdays?, month_day?}
  next_due_at timestamptz not null,  -- the first occurrence not yet made a task
  is_active boolean not null default true,
  category_id uuid references app.task_categories,
  created_at timestamptz not null default now()
);
create table app.tasks (
  id uuid primary key default gen_random_uuid(),
  family_id uuid not null references app.families,
  kind text not null,  -- self | market | pool | direct | assigned
  title text not null,
  notes text,
  points int not null,
  status text not null default 'open',  -- open | negotiating | accepted | pending_approval | completed | cancelled
  due_at timestamptz,
  template_id uuid references app.task_templates,
  creator_id uuid not null references app.members,
  doer_id uuid references app.members,
  assignee_id uuid references app.members,  -- who a direct or assigned task was offered to
  category_id uuid references app.task_categories,
  escrow int not null default 0,  -- LP held from the creator, paid out on approval
  created_at timestamptz not null default clock_timestamp(),
  completed_at timestamptz
);
create table app.offers (
  id uuid primary key default gen_random_uuid(),
  task_id uuid not null references app.tasks,
  from_member_id uuid not null references app.members,
  to_member_id uuid not null references app.members,
  points int not null,
  message text,
  status text not null default 'pending',  -- pending | accepted | declined | countered | cancelled
  created_at timestamptz not null default clock_timestamp()
);
create table app.feed_events (
  id bigserial primary key,
  family_id uuid not null references app.families,
  kind text not null,
  actor_id uuid references app.members,
  payload jsonb not null,
  created_at timestamptz not null default clock_timestamp()
);
create table app.feed_reactions (
  event_id bigint not null references app.feed_events,
  member_id uuid not null references app.members,
  emoji text not null,
  primary key (event_id, member_id, emoji)
);
-- amount is a magnitude; type gives the direction (earn, mint, escrow_refund credit).
create table app.ledger_entries (
  id bigserial primary key,
  member_id uuid not null references app.members,
  type text not null,  -- earn | mint | escrow_refund | spend | escrow_hold | expire
  amount int not null,
  note text,
  counterparty_id uuid references app.members,
  created_at timestamptz not null default clock_timestamp()
);
create table app.point_lots (
  id uuid primary key default gen_random_uuid(),
  member_id uuid not null references app.members,
  amount_remaining int not null,
  source text not null,  -- minted | earned | gift | refund
  created_at timestamptz not null default clock_timestamp(),
  expires_at timestamptz not null
);
create table app.rewards (
  id uuid primary key default gen_random_uuid(),
  family_id uuid not null references app.families,
  kind text not null,  -- public | private
  title text not null,
  description text,
  cost int not null,
  status text not null,  -- proposed | active | redeemed | removed
  creator_id uuid not null references app.members,
  counterparty_id uuid references app.members,
  created_at timestamptz not null default now()
);
create table app.reward_approvals (
  reward_id uuid not null references app.rewards,
  member_id uuid not null references app.members,
  primary key (reward_id, member_id)
);

-- Who is calling

create function app.uid() returns uuid language sql stable as
$$ select nullif(current_setting('app.uid', true), '')::uuid $$;
create function app.me() returns uuid language sql stable as
$$ select id from app.members where auth_user_id = app.uid() $$;
create function app.my_family() returns uuid language sql stable as
$$ select family_id from app.members where auth_user_id = app.uid() $$;

create function app.need_me() returns app.members language plpgsql as $$
declare m app.members;
begin
  select * into m from app.members where auth_user_id = app.uid();
  if m.id is null then raise exception 'NOT_IN_FAMILY'; end if;
  return m;
end $$;

-- What the client reads: /rest/v1/<view>

create view api.members as
  select * from app.members where family_id = app.my_family();
-- Direct tasks (and their offers) are seen only by the poster and the person asked.
create view api.tasks as
  select * from app.tasks where family_id = app.my_family()
    and (kind <> 'direct' or app.me() in (creator_id, assignee_id));
create view api.offers as
  select * from app.offers where app.me() in (from_member_id, to_member_id);
create view api.feed_events as
  select * from app.feed_events where family_id = app.my_family();
create view api.feed_reactions as
  select r.* from app.feed_reactions r join app.feed_events e on e.id = r.event_id
  where e.family_id = app.my_family();
create view api.ledger_entries as
  select * from app.ledger_entries where member_id = app.me();
create view api.point_lots as
  select * from app.point_lots where member_id = app.me();
-- Private rewards are seen only by their creator and the person they are for.
create view api.rewards as
  select * from app.rewards where family_id = app.my_family()
    and (kind = 'public' or app.me() in (creator_id, counterparty_id));
create view api.reward_approvals as
  select a.* from app.reward_approvals a join api.rewards r on r.id = a.reward_id;
create view api.task_templates as
  select * from app.task_templates where family_id = app.my_family();
create view api.task_categories as
  select * from app.task_categories where family_id = app.my_family();

-- Points

-- Every credit is a lot that expires: minted LP after 30 days, any other after 60 (the wallet's
-- "minted · 30-day", "earned · 60-day").
create function app.credit(m uuid, amt int, typ text, note text, cp uuid, src text)
returns void language sql as $$
  insert into app.point_lots (member_id, amount_remaining, source, expires_at)
    select m, amt, src, now() + case src when 'minted' then interval '30 days' else interval '60 days' end
    where amt > 0;
  insert into app.ledger_entries (member_id, type, amount, note, counterparty_id)
    select m, typ, amt, note, cp where amt > 0;
$$;

create function app.balance(m uuid) returns int language sql stable as $$
  select coalesce(sum(amount_remaining), 0)::int from app.point_lots
  where member_id = m and expires_at > now()
$$;

-- Spending and escrow take from the soonest-expiring lots first; err is the code raised when
-- the lots do not cover amt.
create function app.debit(m uuid, amt int, typ text, note text, cp uuid, err text)
returns void language plpgsql as $$
declare l record; left_ int := amt;
begin
  if app.balance(m) < amt then raise exception '%', err; end if;
  for l in select id, amount_remaining from app.point_lots
           where member_id = m and amount_remaining > 0 and expires_at > now()
           order by expires_at, created_at loop
    exit when left_ = 0;
    update app.point_lots set amount_remaining = amount_remaining - least(left_, l.amount_remaining)
      where id = l.id;
    left_ := left_ - least(left_, l.amount_remaining);
  end loop;
  insert into app.ledger_entries (member_id, type, amount, note, counterparty_id)
    values (m, typ, amt, note, cp);
end $$;

-- Expiry is lazy: run at the start of each request of the family (app.enter).
create function app.expire_lots(fam uuid) returns void language sql as $$
  with old as (
    select l.id, l.member_id, l.amount_remaining from app.point_lots l
    join app.members m on m.id = l.member_id
    where m.family_id = fam and l.amount_remaining > 0 and l.expires_at <= now()),
  gone as (update app.point_lots l set amount_remaining = 0 from old where l.id = old.id)
  insert into app.ledger_entries (member_id, type, amount)
    select member_id, 'expire', amount_remaining from old
$$;

-- Keys whose value is null are left out of a payload: the client reads a missing key as none.
create function app.feed(fam uuid, k text, actor uuid, payload jsonb) returns void language sql as
$$ insert into app.feed_events (family_id, kind, actor_id, payload) values (fam, k, actor, jsonb_strip_nulls(payload)) $$;

-- Repeating tasks

-- The date after d, as Recurrence.nextAfter: weekly on ISO weekdays (none = a week on),
-- monthly on month_day clamped to the month's length (none = a month on), anything else daily.
create function app.next_after(r jsonb, d date) returns date language plpgsql immutable as $$
declare wd int[]; md int; first_of_next date;
begin
  if r->>'freq' = 'weekly' then
    select array_agg(x::int) into wd
      from jsonb_array_elements_text(coalesce(r->'weekdays', '[]')) x where x ~ '^[0-9]+$';
    for i in 1..7 loop
      if wd is not null and extract(isodow from d + i)::int = any(wd) then return d + i; end if;
    end loop;
    return d + 7;
  elsif r->>'freq' = 'monthly' then
    if coalesce(r->>'month_day', '') !~ '^[0-9]+$' then return (d + interval '1 month')::date; end if;
    md := (r->>'month_day')::int;
    first_of_next := date_trunc('month', d + interval '1 month')::date;
    return least(first_of_next + (md - 1), (first_of_next + interval '1 month')::date - 1);
  end if;
  return d + 1;
end $$;

-- As the app's local mode: instances up to local midnight 7 days ahead, at most 100 per template
-- per run, the template advanced past them. Later occurrences fall at local midnight.
create function app.materialize(fam uuid) returns void language plpgsql as $$
declare t app.task_templates; due timestamptz; n int;
  horizon timestamptz := (current_date + 7)::timestamptz;
begin
  for t in select * from app.task_templates
           where family_id = fam and is_active and next_due_at <= horizon loop
    due := t.next_due_at; n := 0;
    while due <= horizon and n < 100 loop
      insert into app.tasks (family_id, kind, title, points, due_at, template_id, creator_id, doer_id, category_id)
        values (fam, t.kind, t.title, case when t.kind = 'self' then 10 else coalesce(t.points, 10) end,
                due, t.id, t.creator_id, case when t.kind = 'self' then t.creator_id end, t.category_id);
      due := app.next_after(t.recurrence, due::date)::timestamptz;
      n := n + 1;
    end loop;
    update app.task_templates set next_due_at = due where id = t.id;
  end loop;
end $$;

-- Every request starts here (gateway.py). A token that is not a live session fails with 28000,
-- which the gateway answers with 401. Requests of one family run one at a time: the RPCs read
-- balances and task states and then write, and this keeps them consistent without row locks.
create function app.enter(p_token text) returns boolean language plpgsql as $$
declare u uuid; fam uuid;
begin
  perform set_config('app.uid', '', true);
  if p_token is null then return false; end if;
  select user_id into u from app.sessions where access_token = p_token and expires_at > now();
  if u is null then
    raise exception 'bad_jwt' using errcode = '28000', detail = 'JWT expired or unknown';
  end if;
  perform set_config('app.uid', u::text, true);
  fam := app.my_family();
  if fam is not null then
    perform pg_advisory_xact_lock(hashtextextended(fam::text, 0));
    perform app.expire_lots(fam);
    perform app.materialize(fam);  -- repeating tasks appear without the client asking
  end if;
  return true;
end $$;

-- Lookups shared by the RPCs

create function app.task(p uuid) returns app.tasks language plpgsql as $$
declare t app.tasks;
begin
  select * into t from api.tasks where id = p;
  if t.id is null then raise exception 'TASK_NOT_FOUND'; end if;
  return t;
end $$;

create function app.reward(p uuid) returns app.rewards language plpgsql as $$
declare r app.rewards;
begin
  select * into r from api.rewards where id = p;
  if r.id is null then raise exception 'REWARD_NOT_FOUND'; end if;
  return r;
end $$;

-- A member of the caller's family by the id the client sent (text, as it may be blank).
create function app.family_member(p text) returns app.members language sql stable as
$$ select * from api.members where id::text = p $$;

create function app.check_category(c uuid) returns void language plpgsql as $$
begin
  if c is not null and not exists (select 1 from api.task_categories where id = c) then
    raise exception 'CATEGORY_NOT_FOUND';
  end if;
end $$;

-- Pool tasks pay 1-5 LP and a member has at most 2 pool postings: single pool tasks not yet
-- done plus active repeating ones.
create function app.check_pool(m uuid, pts int) returns void language plpgsql as $$
begin
  if pts is null or pts not between 1 and 5 then raise exception 'POOL_POINTS_OUT_OF_RANGE'; end if;
  if (select count(*) from app.tasks where creator_id = m and kind = 'pool' and template_id is null
        and status in ('open', 'accepted', 'pending_approval'))
     + (select count(*) from app.task_templates where creator_id = m and kind = 'pool' and is_active) >= 2 then
    raise exception 'POOL_LIMIT_REACHED';
  end if;
end $$;

create function app.new_token() returns text language sql as $$
  select string_agg(substr('ABCDEFGHJKLMNPQRSTUVWXYZ23456789', get_byte(b, i) % 32 + 1, 1), '' order by i)
  from gen_random_bytes(8) b, generate_series(0, 7) i
$$;

-- Taking an invite: single use, 7 days, the code typed in any case.
create function app.use_invite(p text) returns app.invites language plpgsql as $$
declare i app.invites;
begin
  update app.invites set used_at = now()
    where token = upper(trim(p)) and used_at is null and expires_at > now() returning * into i;
  if i.token is null then raise exception 'INVALID_INVITE'; end if;
  return i;
end $$;

-- Finishing a task: bounties and direct offers pay the held escrow to the doer; pool and
-- assigned tasks are minted by the system. Direct tasks stay out of the family feed.
create function app.finish(t app.tasks) returns void language plpgsql as $$
begin
  update app.tasks set status = 'completed', completed_at = now(), escrow = 0 where id = t.id;
  if t.kind in ('market', 'direct') then
    perform app.credit(t.doer_id, t.escrow, 'earn', t.title, t.creator_id, 'earned');
  else
    perform app.credit(t.doer_id, t.points, 'mint', t.title, null, 'minted');
  end if;
  if t.kind <> 'direct' then
    perform app.feed(t.family_id, 'task_completed', t.doer_id,
      jsonb_build_object('task_id', t.id, 'title', t.title, 'points', t.points));
  end if;
end $$;

-- Reactions: the client inserts and deletes feed_reactions rows directly.
create function app.add_reaction(p_event bigint, p_member text, p_emoji text) returns void
language plpgsql as $$
begin
  if p_member is distinct from app.me()::text
     or not exists (select 1 from api.feed_events where id = p_event) then
    raise exception 'new row violates row-level security policy for table "feed_reactions"'
      using errcode = '42501';
  end if;
  insert into app.feed_reactions values (p_event, p_member::uuid, p_emoji) on conflict do nothing;
end $$;

create function app.remove_reaction(p_event bigint, p_member text, p_emoji text) returns void
language sql as $$
  delete from app.feed_reactions
  where event_id = p_event and member_id = app.me() and member_id::text = p_member and emoji = p_emoji
$$;

-- RPCs: /rest/v1/rpc/<name>

create function api.create_family(p_name text, p_display_name text) returns text
language plpgsql as $$
declare f uuid;
begin
  if app.me() is not null then raise exception 'ALREADY_LINKED'; end if;
  insert into app.families (name) values (p_name) returning id into f;
  insert into app.members (family_id, auth_user_id, display_name) values (f, app.uid(), p_display_name);
  return f::text;
end $$;

create function api.create_invite(p_email text) returns void language plpgsql as $$
declare m app.members := app.need_me(); tok text := app.new_token(); e text := lower(trim(p_email));
begin
  insert into app.invites (token, family_id, email) values (tok, m.family_id, e);
  insert into app.outbox (email, kind, code, link) values (e, 'invite', tok, 'imonit://join?token=' || tok);
end $$;

-- Works without a session: the link opens before sign-in. An unknown token gives [].
create function api.invite_info(p_token text) returns json language sql stable as $$
  select coalesce(json_agg(json_build_object('family_name', f.name, 'email', i.email)), '[]')
  from app.invites i join app.families f on f.id = i.family_id
  where i.token = upper(trim(p_token)) and i.used_at is null and i.expires_at > now()
$$;

-- Works without a session: makes a confirmed account for the invited address (the client signs
-- in with it next) and its member. An address that never confirmed its sign-up is taken over.
create function api.accept_invite(p_token text, p_display_name text, p_password text) returns void
language plpgsql as $$
declare i app.invites := app.use_invite(p_token); u uuid;
begin
  if length(coalesce(p_password, '')) < 6 then raise exception 'WEAK_PASSWORD'; end if;
  insert into app.users (email, pw, confirmed_at) values (i.email, crypt(p_password, gen_salt('bf')), now())
    on conflict (email) do update set pw = excluded.pw, confirmed_at = now()
    where app.users.confirmed_at is null
    returning id into u;
  if u is null then raise exception 'ACCOUNT_EXISTS'; end if;
  insert into app.members (family_id, auth_user_id, display_name)
    values (i.family_id, u, coalesce(nullif(p_display_name, ''), split_part(i.email, '@', 1)));
end $$;

-- The signed-in caller joins by the link token or the typed code (the same thing). A null
-- name means "keep the name": the address's local part.
create function api.claim_invite(p_code text, p_display_name text) returns void language plpgsql as $$
declare i app.invites;
begin
  if app.me() is not null then raise exception 'ALREADY_LINKED'; end if;
  i := app.use_invite(p_code);
  insert into app.members (family_id, auth_user_id, display_name)
    select i.family_id, u.id, coalesce(nullif(trim(p_display_name), ''), split_part(u.email, '@', 1))
    from app.users u where u.id = app.uid();
end $$;

create function api.available_balance(p_member text) returns int language sql stable as $$
  select coalesce((select app.balance(id) from api.members where id::text = p_member), 0)
$$;

-- Kinds: self (own to-do, 10 LP minted when done), market (bounty paid by the poster, escrowed at
-- claim), pool (1-5 LP minted by the system), direct (priced offer to one person, escrowed on
-- accept), assigned (10 LP task handed to someone, minted when done). Direct and assigned
-- tasks start with a pending offer to the assignee.
create function api.create_task(p_kind text, p_title text, p_notes text, p_points int,
  p_due_at timestamptz, p_assignee text, p_message text, p_category uuid) returns text
language plpgsql as $$
declare m app.members := app.need_me(); a app.members; t app.tasks; pts int := p_points;
begin
  perform app.check_category(p_category);
  if p_kind in ('self', 'assigned') then
    pts := coalesce(pts, 10);
  elsif p_kind = 'pool' then
    perform app.check_pool(m.id, pts);
  elsif p_kind in ('market', 'direct') then
    if coalesce(pts, 0) <= 0 then raise exception 'POINTS_REQUIRED'; end if;
    if app.balance(m.id) < pts then raise exception 'INSUFFICIENT_POINTS'; end if;
  else
    raise exception 'BAD_KIND';
  end if;
  if p_kind in ('direct', 'assigned') then
    if coalesce(p_assignee, '') = '' then raise exception 'ASSIGNEE_REQUIRED'; end if;
    a := app.family_member(p_assignee);
    if a.id is null then raise exception 'ASSIGNEE_NOT_IN_FAMILY'; end if;
  end if;
  insert into app.tasks (family_id, kind, title, notes, points, due_at, creator_id, doer_id, assignee_id, category_id)
    values (m.family_id, p_kind, p_title, p_notes, pts, p_due_at, m.id,
            case when p_kind = 'self' then m.id end, a.id, p_category)
    returning * into t;
  if a.id is not null then
    insert into app.offers (task_id, from_member_id, to_member_id, points, message)
      values (t.id, m.id, a.id, pts, p_message);
  elsif p_kind = 'market' then
    perform app.feed(m.family_id, 'market_posted', m.id,
      jsonb_build_object('task_id', t.id, 'title', t.title, 'points', pts));
  end if;
  return t.id::text;
end $$;

create function api.create_template(p_title text, p_recurrence jsonb, p_first_due timestamptz,
  p_kind text, p_points int, p_category uuid) returns void language plpgsql as $$
declare m app.members := app.need_me();
begin
  perform app.check_category(p_category);
  if p_kind = 'pool' then
    perform app.check_pool(m.id, p_points);
  elsif p_kind = 'market' and coalesce(p_points, 0) <= 0 then
    raise exception 'POINTS_REQUIRED';
  elsif p_kind not in ('self', 'market', 'pool') then
    raise exception 'BAD_KIND';
  end if;
  insert into app.task_templates (family_id, creator_id, kind, title, points, recurrence, next_due_at, category_id)
    values (m.family_id, m.id, p_kind, p_title, p_points, p_recurrence,
            coalesce(p_first_due, current_date::timestamptz), p_category);
end $$;

create function api.materialize_recurrences() returns void language sql as
$$ select app.materialize(app.my_family()) $$;

create function api.deactivate_template(p_template uuid) returns void language plpgsql as $$
declare m app.members := app.need_me();
begin
  update app.task_templates set is_active = false where id = p_template and creator_id = m.id;
  if not found then raise exception 'TEMPLATE_NOT_FOUND'; end if;
  update app.tasks set status = 'cancelled' where template_id = p_template and status = 'open';
end $$;

-- The same name again gives the existing category.
create function api.create_category(p_name text) returns text language plpgsql as $$
declare m app.members := app.need_me(); c uuid;
begin
  select id into c from app.task_categories where family_id = m.family_id and lower(name) = lower(trim(p_name));
  if c is null then
    insert into app.task_categories (family_id, name) values (m.family_id, trim(p_name)) returning id into c;
  end if;
  return c::text;
end $$;

create function api.category_report(p_days int) returns json language sql stable as $$
  select coalesce(json_agg(r), '[]') from (
    select c.name as category_name, m.id as member_id, m.display_name as member_name,
           count(*)::int as done, sum(t.points)::int as points
    from api.tasks t join app.task_categories c on c.id = t.category_id
    join app.members m on m.id = t.doer_id
    where t.status = 'completed' and t.completed_at > now() - make_interval(days => p_days)
    group by c.name, m.id, m.display_name order by c.name, m.display_name) r
$$;

-- Mints min(10, 60 - LP minted today) (never below 0) and returns it; the task completes even at
-- the cap. "Today" is the server's day.
create function api.complete_self_task(p_task uuid) returns int language plpgsql as $$
declare m app.members := app.need_me(); t app.tasks := app.task(p_task); amt int;
begin
  if t.kind <> 'self' or t.doer_id is distinct from m.id then raise exception 'NOT_YOUR_TASK'; end if;
  if t.status <> 'open' then raise exception 'TASK_NOT_OPEN'; end if;
  update app.tasks set status = 'completed', completed_at = now() where id = t.id;
  amt := greatest(0, least(10, 60 - (select coalesce(sum(amount), 0) from app.ledger_entries
           where member_id = m.id and type = 'mint' and created_at >= current_date::timestamptz)));
  perform app.credit(m.id, amt, 'mint', t.title, null, 'minted');
  perform app.feed(m.family_id, 'task_completed', m.id,
    jsonb_build_object('task_id', t.id, 'title', t.title, 'points', amt));
  return amt;
end $$;

-- Anyone may claim an open market or pool task, including their own pool task (not their own
-- bounty). A bounty's points are held from the poster now.
create function api.claim_task(p_task uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); t app.tasks := app.task(p_task);
begin
  if t.kind not in ('market', 'pool') then raise exception 'NOT_CLAIMABLE'; end if;
  if t.kind = 'market' and t.creator_id = m.id then raise exception 'CANNOT_CLAIM_OWN'; end if;
  if t.status <> 'open' then raise exception 'ALREADY_CLAIMED'; end if;
  if t.kind = 'market' then
    perform app.debit(t.creator_id, t.points, 'escrow_hold', t.title, m.id, 'PAYER_INSUFFICIENT');
  end if;
  update app.tasks set status = 'accepted', doer_id = m.id,
    escrow = case when t.kind = 'market' then t.points else 0 end where id = t.id;
  perform app.feed(t.family_id, 'task_claimed', m.id,
    jsonb_build_object('task_id', t.id, 'title', t.title, 'kind', t.kind));
end $$;

-- The doer says it is done; the poster approves, except on one's own pool task, which pays at once.
create function api.submit_completion(p_task uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); t app.tasks := app.task(p_task);
begin
  if t.doer_id is distinct from m.id then raise exception 'NOT_YOUR_TASK'; end if;
  if t.status <> 'accepted' then raise exception 'TASK_NOT_ACCEPTED'; end if;
  if t.creator_id = m.id then
    perform app.finish(t);
  else
    update app.tasks set status = 'pending_approval' where id = t.id;
  end if;
end $$;

create function api.approve_completion(p_task uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); t app.tasks := app.task(p_task);
begin
  if t.creator_id <> m.id then raise exception 'NOT_YOUR_TASK'; end if;
  if t.status <> 'pending_approval' then raise exception 'NOT_PENDING_APPROVAL'; end if;
  perform app.finish(t);
end $$;

-- Answering an offer sent to the caller. Whoever of the two is not the poster is the doer.
-- Accepting a direct offer holds its points from the poster; a counter sends a new offer back.
create function api.respond_offer(p_offer uuid, p_action text, p_points int, p_message text)
returns void language plpgsql as $$
declare m app.members := app.need_me(); o app.offers; t app.tasks; doer uuid;
begin
  select * into o from api.offers where id = p_offer and to_member_id = m.id and status = 'pending';
  if o.id is null then raise exception 'OFFER_NOT_FOUND'; end if;
  t := app.task(o.task_id);
  doer := case when o.from_member_id = t.creator_id then o.to_member_id else o.from_member_id end;
  if p_action = 'accept' then
    if t.status not in ('open', 'negotiating') then raise exception 'TASK_ALREADY_COMMITTED'; end if;
    if t.kind = 'direct' then
      perform app.debit(t.creator_id, o.points, 'escrow_hold', t.title, doer,
        case when t.creator_id = m.id then 'INSUFFICIENT_POINTS' else 'PAYER_INSUFFICIENT' end);
    else
      perform app.feed(t.family_id, 'task_claimed', m.id,
        jsonb_build_object('task_id', t.id, 'title', t.title, 'kind', t.kind));
    end if;
    update app.tasks set status = 'accepted', doer_id = doer, points = o.points,
      escrow = case when t.kind = 'direct' then o.points else 0 end where id = t.id;
    update app.offers set status = 'accepted' where id = o.id;
  elsif p_action = 'decline' then
    update app.offers set status = 'declined' where id = o.id;
    update app.tasks set status = 'cancelled' where id = t.id;
  elsif p_action = 'counter' then
    if t.kind <> 'direct' then raise exception 'CANNOT_COUNTER'; end if;
    if coalesce(p_points, 0) <= 0 then raise exception 'POINTS_REQUIRED'; end if;
    update app.offers set status = 'countered' where id = o.id;
    insert into app.offers (task_id, from_member_id, to_member_id, points, message)
      values (t.id, m.id, o.from_member_id, p_points, p_message);
    update app.tasks set status = 'negotiating', doer_id = doer where id = t.id;
  else
    raise exception 'BAD_ACTION';
  end if;
end $$;

create function api.cancel_task(p_task uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); t app.tasks := app.task(p_task);
begin
  if t.creator_id <> m.id then raise exception 'NOT_YOUR_TASK'; end if;
  if t.status not in ('open', 'negotiating', 'accepted') then raise exception 'TASK_ALREADY_COMMITTED'; end if;
  perform app.credit(m.id, t.escrow, 'escrow_refund', t.title, null, 'refund');
  update app.tasks set status = 'cancelled', escrow = 0 where id = t.id;
  update app.offers set status = 'cancelled' where task_id = t.id and status = 'pending';
end $$;

create function api.gift_points(p_to text, p_amount int, p_note text) returns void language plpgsql as $$
declare m app.members := app.need_me(); r app.members;
begin
  if p_to = m.id::text then raise exception 'CANNOT_GIFT_SELF'; end if;
  r := app.family_member(p_to);
  if r.id is null then raise exception 'BAD_RECIPIENT'; end if;
  if coalesce(p_amount, 0) <= 0 then raise exception 'POINTS_REQUIRED'; end if;
  perform app.debit(m.id, p_amount, 'spend', 'Gift to ' || r.display_name, r.id, 'INSUFFICIENT_POINTS');
  perform app.credit(r.id, p_amount, 'earn', 'Gift from ' || m.display_name, m.id, 'gift');
  perform app.feed(m.family_id, 'gift_sent', m.id,
    jsonb_build_object('to_name', r.display_name, 'note', p_note, 'points', p_amount));
end $$;

-- Public rewards need every member's approval; private ones are offered to one person at once.
create function api.create_reward(p_kind text, p_title text, p_cost int, p_description text,
  p_counterparty text) returns text language plpgsql as $$
declare m app.members := app.need_me(); c app.members; rid uuid;
begin
  if coalesce(p_cost, 0) <= 0 then raise exception 'POINTS_REQUIRED'; end if;
  if p_kind = 'private' then
    c := app.family_member(p_counterparty);
    if c.id is null or c.id = m.id then raise exception 'BAD_COUNTERPARTY'; end if;
  elsif p_kind <> 'public' then
    raise exception 'BAD_KIND';
  end if;
  insert into app.rewards (family_id, kind, title, description, cost, status, creator_id, counterparty_id)
    values (m.family_id, p_kind, p_title, p_description, p_cost,
            case p_kind when 'public' then 'proposed' else 'active' end, m.id, c.id)
    returning rewards.id into rid;
  if p_kind = 'public' then
    perform app.feed(m.family_id, 'reward_proposed', m.id, jsonb_build_object('title', p_title));
  end if;
  return rid::text;
end $$;

create function api.approve_reward(p_reward uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); r app.rewards := app.reward(p_reward);
begin
  if r.status <> 'proposed' then return; end if;
  insert into app.reward_approvals values (r.id, m.id) on conflict do nothing;
  if (select count(*) from app.reward_approvals where reward_id = r.id)
     >= (select count(*) from app.members where family_id = m.family_id) then
    update app.rewards set status = 'active' where id = r.id;
    perform app.feed(m.family_id, 'reward_unlocked', m.id, jsonb_build_object('title', r.title));
  end if;
end $$;

create function api.remove_reward(p_reward uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); r app.rewards := app.reward(p_reward);
begin
  if r.creator_id <> m.id then raise exception 'NOT_YOUR_REWARD'; end if;
  update app.rewards set status = 'removed' where id = r.id;
end $$;

-- A private reward is used up by its purchase and stays out of the family feed.
create function api.purchase_reward(p_reward uuid) returns void language plpgsql as $$
declare m app.members := app.need_me(); r app.rewards := app.reward(p_reward);
begin
  if r.status <> 'active' then raise exception 'REWARD_NOT_ACTIVE'; end if;
  if r.kind = 'private' and r.counterparty_id <> m.id then raise exception 'NOT_YOUR_PRIVATE_REWARD'; end if;
  perform app.debit(m.id, r.cost, 'spend', r.title, r.creator_id, 'INSUFFICIENT_POINTS');
  if r.kind = 'private' then
    update app.rewards set status = 'redeemed' where id = r.id;
  else
    perform app.feed(m.family_id, 'reward_redeemed', m.id,
      jsonb_build_object('title', r.title, 'points', r.cost));
  end if;
end $$;

create function api.register_device_token(p_token text) returns void language sql as $$
  insert into app.device_tokens (token, member_id) select p_token, (app.need_me()).id
  on conflict (token) do update set member_id = excluded.member_id, updated_at = now()
$$;

create function api.set_notif_prefs(p_prefs jsonb) returns void language sql as
$$ update app.members set notif_prefs = p_prefs where id = (app.need_me()).id $$;
