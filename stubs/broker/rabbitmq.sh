#!/usr/bin/env bash
# The service's AMQP broker: Debian's rabbitmq-server, run as its own node on loopback only, with
# the exchanges the app and the set-top box use (definitions.json) and every login checked by the
# backend stand-in (RabbitMQ's HTTP auth backend asks its /rabbit/... routes).
#
#   stubs/broker/rabbitmq.sh start    start the broker unless one already answers on the port
#   stubs/broker/rabbitmq.sh stop     stop the broker this script started
#   stubs/broker/rabbitmq.sh status   exit 0 when the broker answers
#
# PORT (5672) is the AMQP port, BACKEND_PORT (18080) the backend stand-in's. The node keeps its
# files (data, log, Erlang cookie) in one directory under the system's temporary directory.
set -euo pipefail

PORT=${PORT:-5672}
BACKEND_PORT=${BACKEND_PORT:-18080}
HERE=$(cd "$(dirname "$0")" && pwd)
RBIN=${RABBITMQ_BIN:-/usr/lib/rabbitmq/bin}   # the package's own scripts, not the wrappers that switch user
BASE=$(dirname "$(mktemp -u)")/dalbenia-rabbitmq-$PORT-$(id -u)

export HOME=$BASE/home RABBITMQ_NODENAME=dalbenia$PORT@localhost RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 \
    RABBITMQ_NODE_PORT=$PORT RABBITMQ_DIST_PORT=$((PORT + 20000)) RABBITMQ_MNESIA_BASE=$BASE/mnesia \
    RABBITMQ_LOG_BASE=$BASE/log RABBITMQ_PID_FILE=$BASE/rabbit.pid RABBITMQ_ENABLED_PLUGINS_FILE=$BASE/enabled_plugins \
    RABBITMQ_CONFIG_FILE=$BASE/rabbitmq.conf ERL_EPMD_ADDRESS=127.0.0.1 \
    RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS='-kernel inet_dist_use_interface {127,0,0,1}'

answers() {
    (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null
}

case "${1:-start}" in
start)
    # one start at a time: a second caller waits and then finds the broker answering
    exec 9>"$BASE.lock"
    flock 9
    if answers; then
        echo "broker already answers on 127.0.0.1:$PORT"
        exit 0
    fi
    if [ ! -x "$RBIN/rabbitmq-server" ]; then
        echo "rabbitmq-server is not installed (apt-get install rabbitmq-server)" >&2
        exit 1
    fi
    # a node of an earlier start that no longer listens is stopped before its files are replaced
    if [ -f "$BASE/rabbit.pid" ]; then
        "$RBIN/rabbitmqctl" -q stop "$BASE/rabbit.pid" >/dev/null 2>&1 || kill "$(cat "$BASE/rabbit.pid")" 2>/dev/null || true
    fi
    rm -rf "$BASE"
    mkdir -p "$HOME" "$BASE/log"
    echo '[rabbitmq_auth_backend_http].' > "$BASE/enabled_plugins"
    cat > "$BASE/rabbitmq.conf" <<EOF
listeners.tcp.1 = 127.0.0.1:$PORT
auth_backends.1 = http
auth_http.http_method = get
auth_http.user_path = http://127.0.0.1:$BACKEND_PORT/rabbit/user
auth_http.vhost_path = http://127.0.0.1:$BACKEND_PORT/rabbit/vhost
auth_http.resource_path = http://127.0.0.1:$BACKEND_PORT/rabbit/resource
auth_http.topic_path = http://127.0.0.1:$BACKEND_PORT/rabbit/topic
load_definitions = $HERE/definitions.json
EOF
    # its own session, so the node outlives the process that started it (and not holding the lock)
    setsid "$RBIN/rabbitmq-server" > "$BASE/server.out" 2>&1 < /dev/null 9>&- &
    if ! "$RBIN/rabbitmqctl" -q wait --timeout 120 "$RABBITMQ_PID_FILE" || ! answers; then
        echo "broker did not start; see $BASE/server.out and $BASE/log" >&2
        cat "$BASE/server.out" >&2 || true
        exit 1
    fi
    echo "broker ready on 127.0.0.1:$PORT (node $RABBITMQ_NODENAME, files in $BASE)"
    ;;
stop)
    if [ -f "$BASE/rabbit.pid" ]; then
        "$RBIN/rabbitmqctl" -q stop "$BASE/rabbit.pid"
        rm -rf "$BASE"
    fi
    ;;
status)
    answers
    ;;
*)
    echo "usage: $0 start|stop|status" >&2
    exit 2
    ;;
esac
