-- each database and its number of connections
SELECT datname,
       numbackends
FROM pg_stat_database
WHERE datname IS NOT NULL -- the shared objects have no name
ORDER BY datname
